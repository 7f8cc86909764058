/*
 * The key-value contract used by the stores here; every operation may fail with LoadException.
 */
package welrenex;

/**
 * A keyed store. get gives null for a missing key; putting null removes the key.
 */
public interface Cache<K, V> {

    V get(K key) throws LoadException;

    void put(K key, V value) throws LoadException;

    boolean contains(K key) throws LoadException;
}
