package welrenex;

import java.util.LinkedHashMap;

/**
 * The map a MemoryCache keeps its values in, in the order they were last used (least recent
 * first).
 */
public final class HashMapStore extends LinkedHashMap<Object, Object> {

    private static final long serialVersionUID = 1L;

    public HashMapStore() {
        // The third argument, true, selects access order, so a get moves its entry to the end; 16
        // and 0.75 are the usual capacity and load factor.
        super(16, 0.75f, true);
    }
}
