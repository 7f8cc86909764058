package welrenex;

import java.util.HashMap;
import java.util.Map;

/**
 * A cache in memory.
 */
public final class MemoryCache<K, V> implements Cache<K, V> {

    private final Map<K, V> values = new HashMap<K, V>();

    @Override
    public synchronized V get(K key) {
        return values.get(key);
    }

    @Override
    public synchronized void put(K key, V value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    @Override
    public synchronized boolean contains(K key) {
        return values.containsKey(key);
    }
}
