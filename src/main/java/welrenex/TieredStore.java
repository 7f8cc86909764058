/*
 * A Cache over an ordered list of CachingStores, fastest first. put writes to every tier. get
 * returns the first non-null value and, when copyUp is set, also writes it into the tiers above
 * the one that had it. contains asks the tiers in order and stops at the first hit.
 */
package welrenex;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores in tiers, fastest first: a value is put into every tier and read from the first tier
 * that has it. When copyUp is set, a value read from a lower tier is also put into the tiers above.
 */
public final class TieredStore<K, V> implements Cache<K, V> {

    private final List<CachingStore<K, V>> tiers;
    private final boolean copyUp;

    public TieredStore(List<CachingStore<K, V>> tiers, boolean copyUp) {
        // The list is copied, so later changes to the caller's list do not add or remove tiers.
        this.tiers = new ArrayList<CachingStore<K, V>>(tiers);
        this.copyUp = copyUp;
    }

    @Override
    public V get(K key) throws LoadException {
        for (int i = 0; i < tiers.size(); i++) {
            V value = tiers.get(i).get(key);
            // A null value counts as a miss, and the next tier is asked.
            if (value != null) {
                // Example: a hit in tier 2 with copyUp puts the value into tiers 0 and 1 before it
                // is returned; without copyUp nothing is written.
                for (int above = 0; copyUp && above < i; above++) {
                    tiers.get(above).put(key, value);
                }
                return value;
            }
        }
        return null;
    }

    @Override
    public void put(K key, V value) throws LoadException {
        for (CachingStore<K, V> tier : tiers) {
            tier.put(key, value);
        }
    }

    @Override
    public boolean contains(K key) throws LoadException {
        // Stops at the first tier that has the key and never copies anything upward.
        for (CachingStore<K, V> tier : tiers) {
            if (tier.contains(key)) {
                return true;
            }
        }
        return false;
    }
}
