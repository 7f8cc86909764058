/*
 * Fits a cache with text keys to keys of any type. Each key is encoded through the converter
 * before every get, put and contains, while values pass through unchanged. Two keys that encode to
 * the same text share one entry.
 */
package welrenex;

/**
 * A cache with keys of type K over one with text keys.
 */
public final class KeyConvertingCache<K, V> implements Cache<K, V> {

    private final Cache<String, V> cache;
    private final Converter<K, String> keys;

    public KeyConvertingCache(Cache<String, V> cache, Converter<K, String> keys) {
        this.cache = cache;
        this.keys = keys;
    }

    @Override
    public V get(K key) throws LoadException {
        return cache.get(keys.encode(key));
    }

    @Override
    public void put(K key, V value) throws LoadException {
        cache.put(keys.encode(key), value);
    }

    @Override
    public boolean contains(K key) throws LoadException {
        return cache.contains(keys.encode(key));
    }
}
