/*
 * Keeps one process-wide DiskLruCache for offer videos in a volatile static field; initialize
 * opens it and clearAllCache drops it. The readers isInitialized, getSize, containsKeyDiskCache
 * and edit check that the cache is open and return an empty answer when it is not, while
 * removeFromDiskCache throws instead. getFilePathDiskCache is the only reader that opens the cache
 * on demand. initialize and clearAllCache are synchronized, so an open and a delete never
 * interleave.
 */
package com.draratix.android.sdk;

import android.content.Context;

import com.draratix.android.sdk.utility.DraraTixLog;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;

/**
 * The disk cache of offer videos: a DiskLruCache in the app's cache folder, one file a key.
 */
public final class DiskLruCacheHelper {
    private static final String CACHE_FOLDER = "draratix_video_cache";
    /**
     * 100 MiB, that is 104,857,600 bytes; once the total passes this, DiskLruCache evicts the
     * least recently used entries.
     */
    private static final long MAX_SIZE = 100L * 1024 * 1024;

    private static volatile DiskLruCache diskLruCache;

    private DiskLruCacheHelper() {
    }

    public static boolean isInitialized() {
        // Reads the volatile field once, so a concurrent clearAllCache that nulls it between the
        // null check and isClosed can't cause a NullPointerException.
        DiskLruCache cache = diskLruCache;
        return cache != null && !cache.isClosed();
    }

    /**
     * Opens the cache in the context's cache folder unless it is open there already.
     *
     * @return whether the cache is open.
     */
    public static synchronized boolean initialize(Context context) {
        File folder = new File(context.getCacheDir(), CACHE_FOLDER);
        // A cache already open in the same folder is kept; a closed one, or one open in another
        // folder, is replaced by a fresh open.
        if (isInitialized() && diskLruCache.getDirectory().equals(folder)) {
            return true;
        }
        try {
            // App version 1 and one value per key, so every entry is a single file at index 0.
            diskLruCache = DiskLruCache.open(folder, 1, 1, MAX_SIZE);
            return true;
        } catch (IOException e) {
            DraraTixLog.e("Could not open the video cache", e);
            // Leaves the field null, so every reader reports the cache as not open.
            diskLruCache = null;
            return false;
        }
    }

    /**
     * Deletes every cached file and closes the cache; initialize opens it again.
     */
    public static synchronized void clearAllCache() {
        if (diskLruCache != null) {
            try {
                diskLruCache.delete();
            } catch (IOException e) {
                DraraTixLog.e("Could not delete the video cache", e);
            }
            // Nulled even when delete failed, so the next initialize opens a fresh cache.
            diskLruCache = null;
        }
    }

    /**
     * @return the bytes the cache holds, 0 when it is not open.
     */
    public static long getSize() {
        return isInitialized() ? diskLruCache.size() : 0;
    }

    public static boolean containsKeyDiskCache(String key) throws IOException {
        if (!isInitialized()) {
            return false;
        }
        DiskLruCache.Snapshot snapshot = diskLruCache.get(key);
        if (snapshot == null) {
            return false;
        }
        // The snapshot holds open streams, so it is closed right after the presence check.
        snapshot.close();
        return true;
    }

    /**
     * @return the path of the file cached under the key, or null when there is none.
     */
    public static String getFilePathDiskCache(String key, Context context) throws IOException {
        if (!isInitialized()) {
            initialize(context);
        }
        if (!containsKeyDiskCache(key)) {
            return null;
        }
        // DiskLruCache names an entry's clean file as the key plus a dot and the value index; with
        // one value per key, that is key.0 in the cache folder.
        return new File(diskLruCache.getDirectory(), key + ".0").getPath();
    }

    public static void removeFromDiskCache(String key) throws IOException {
        if (!isInitialized()) {
            throw new IOException("Video cache is not open");
        }
        diskLruCache.remove(key);
    }

    /**
     * @return an editor for the key's file, or null when the cache is not open or the key is
     * being written already.
     */
    public static DiskLruCache.Editor edit(String key) throws IOException {
        return isInitialized() ? diskLruCache.edit(key) : null;
    }
}
