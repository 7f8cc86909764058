/*
 * Wraps a Cache whose values have another type, encoding V through the converter on put and
 * decoding on get; both generic casts are unchecked.
 */
package welrenex;

/**
 * A store over another one whose values it converts: a value is encoded on the way in and
 * decoded on the way out.
 */
public final class CachingStore<K, V> implements Cache<K, V> {

    private final Cache<K, Object> store;
    private final Converter<V, Object> converter;

    @SuppressWarnings("unchecked")
    public CachingStore(Cache<K, ?> store, Converter<V, ?> converter) {
        this.store = (Cache<K, Object>) store;
        this.converter = (Converter<V, Object>) converter;
    }

    @Override
    public V get(K key) throws LoadException {
        Object stored = store.get(key);
        // A missing key stays null and never reaches the converter; likewise put passes null
        // straight through, so removal still works.
        return stored == null ? null : converter.decode(stored);
    }

    @Override
    public void put(K key, V value) throws LoadException {
        store.put(key, value == null ? null : converter.encode(value));
    }

    @Override
    public boolean contains(K key) throws LoadException {
        return store.contains(key);
    }
}
