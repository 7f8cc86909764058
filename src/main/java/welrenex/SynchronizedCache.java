/*
 * A decorator that runs get, put and contains under the wrapper's own lock. Only calls made
 * through this wrapper are ordered; code that uses the wrapped store directly is not.
 */
package welrenex;

/**
 * Lets one thread at a time through to the store it wraps, so a chain of stores can be shared.
 */
public final class SynchronizedCache<K, V> implements Cache<K, V> {

    private final Cache<K, V> store;

    @SuppressWarnings("unchecked")
    public SynchronizedCache(Cache<K, ?> store) {
        // The cast is unchecked, so a store of any value type is accepted here.
        this.store = (Cache<K, V>) store;
    }

    @Override
    public synchronized V get(K key) throws LoadException {
        return store.get(key);
    }

    @Override
    public synchronized void put(K key, V value) throws LoadException {
        store.put(key, value);
    }

    @Override
    public synchronized boolean contains(K key) throws LoadException {
        return store.contains(key);
    }
}
