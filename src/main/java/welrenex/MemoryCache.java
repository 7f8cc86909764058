/*
 * Wraps a HashMapStore, whose access order keeps the least recently used entries first, and keeps
 * a running byte total under the instance lock. Only byte-array values count; any other value
 * counts as zero bytes. The no-argument constructor sets the limit to Integer.MAX_VALUE, so
 * eviction starts only once the total passes that many bytes.
 */
package welrenex;

import java.util.Iterator;
import java.util.Map;

/**
 * A cache in memory. Given a byte limit, it keeps its byte array values within that many bytes by
 * dropping the least recently used ones.
 */
public final class MemoryCache<K, V> implements Cache<K, V> {

    private final Map<K, V> values;
    private final int maxBytes;
    private long bytes;

    public MemoryCache() {
        this(new HashMapStore(), Integer.MAX_VALUE);
    }

    @SuppressWarnings("unchecked")
    public MemoryCache(HashMapStore store, int maxBytes) {
        this.values = (Map<K, V>) store;
        this.maxBytes = maxBytes;
    }

    @Override
    public synchronized V get(K key) {
        // In an access-ordered map a get moves the key to the end, so reading counts as using the
        // entry.
        return values.get(key);
    }

    @Override
    public synchronized void put(K key, V value) {
        // The old value is removed and its size subtracted first, so a put with a null value
        // deletes the key.
        bytes -= size(values.remove(key));
        if (value != null) {
            values.put(key, value);
            bytes += size(value);
        }
        // With a limit of 10, holding A(6) and putting B(6) gives 12, which drops A and leaves 6.
        // A single value larger than the limit is itself dropped, together with everything else.
        for (Iterator<V> oldest = values.values().iterator(); bytes > maxBytes && oldest.hasNext();) {
            bytes -= size(oldest.next());
            oldest.remove();
        }
    }

    @Override
    public synchronized boolean contains(K key) {
        return values.containsKey(key);
    }

    private static long size(Object value) {
        return value instanceof byte[] ? ((byte[]) value).length : 0;
    }
}
