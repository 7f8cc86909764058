/*
 * Adds a size cap to a string-keyed Cache by scanning a folder itself. get and contains pass
 * straight through, and put is synchronized, so two trims on one instance never overlap.
 */
package welrenex;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * A store over another that keeps its files in a folder: after each put it deletes the oldest
 * files of the folder until the folder holds no more than the limit in bytes.
 */
public final class DiskLimitedStore implements Cache<String, Object> {

    private final File folder;
    private final Cache<String, Object> store;
    private final long maxBytes;

    @SuppressWarnings("unchecked")
    public DiskLimitedStore(File folder, Cache<String, ?> store, long maxBytes) {
        this.folder = folder;
        this.store = (Cache<String, Object>) store;
        this.maxBytes = maxBytes;
    }

    @Override
    public Object get(String key) throws LoadException {
        return store.get(key);
    }

    @Override
    public synchronized void put(String key, Object value) throws LoadException {
        store.put(key, value);
        File[] files = folder.listFiles();
        // listFiles gives null when the folder is missing or cannot be read, and then nothing is
        // trimmed.
        if (files == null) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        long total = 0;
        for (File file : files) {
            total += file.length();
        }
        // Deletes the oldest files first until the total is under the cap. Example: files of 40,
        // 30 and 50 bytes, oldest first, under a 100-byte cap total 120; deleting the 40-byte file
        // leaves 80, and the loop stops.
        for (int i = 0; total > maxBytes && i < files.length; i++) {
            total -= files[i].length();
            files[i].delete();
        }
    }

    @Override
    public boolean contains(String key) throws LoadException {
        return store.contains(key);
    }
}
