/*
 * A two-tier read-through cache around a ValueSource; the store's value type is cast to V
 * unchecked.
 */
package welrenex;

/**
 * Loads values through a loader and keeps them: a value is looked up in memory, then in the store,
 * and only then loaded, after which both keep it.
 */
public final class CachedLoader<K, V> implements ValueSource<K, V> {

    private final ValueSource<K, V> loader;
    private final Cache<K, V> store;
    private final Cache<K, V> memory;

    @SuppressWarnings("unchecked")
    public CachedLoader(ValueSource<K, V> loader, Cache<K, ?> store, Cache<K, V> memory) {
        this.loader = loader;
        this.store = (Cache<K, V>) store;
        this.memory = memory;
    }

    @Override
    public V load(K key) throws LoadException {
        V value = memory.get(key);
        if (value != null) {
            return value;
        }
        value = store.get(key);
        // A store hit skips the loader and is not written back; a loaded value is put in the store
        // even when it is null, which the Cache rule treats as removal.
        if (value == null) {
            value = loader.load(key);
            store.put(key, value);
        }
        memory.put(key, value);
        return value;
    }

    @Override
    public boolean contains(K key) throws LoadException {
        // Asks each tier in load's order and stops at the first yes.
        return memory.contains(key) || store.contains(key) || loader.contains(key);
    }
}
