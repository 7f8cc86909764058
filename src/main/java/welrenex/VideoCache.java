/*
 * Downloads videos into a small rotating set of cache files. createCacheFile takes a slot number
 * from the synchronized nextFileIndex, which also picks and empties the cache directory on first
 * use. It then writes the download to that slot's file, replacing earlier content. The directory
 * and counter are static and shared process-wide.
 */
package welrenex;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoCache {

    private static final Logger logger = LoggerFactory.getLogger(VastVideoAd.class);

    private static int fileIndex = 0;
    private static File cacheDir = null;

    public static File createCacheFile(final Context context, final String downloadUrl, int capacity) throws IOException {

        final int index = nextFileIndex(context, capacity);

        return writeVideoFile(context, downloadUrl, index);
    }

    private static synchronized int nextFileIndex(final Context context, int capacity) {

        logger.debug("VIDEOCACHE doInit");

        if (cacheDir == null) {

            // External storage is used only with write permission on an SDK below JELLY_BEAN. The
            // choice is made once, and clearCache then removes anything already in the directory.
            if (PermissionChecker.hasPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {

                cacheDir = new File(Environment.getExternalStorageDirectory().getPath() + "/imd/ads/videos");
            } else {

                cacheDir = new File(context.getCacheDir().getPath() + "/imd/ads/videos");
            }

            clearCache();
        }

        if (!cacheDir.exists() && !cacheDir.isDirectory()) {

            logger.debug("VIDEOCACHE cacheDir.mkDirs");

            cacheDir.mkdirs();
        }

        // cycle through at most `capacity` cache files
        if (fileIndex >= capacity) {

            logger.debug("VIDEOCACHE increment started over");

            // With capacity 3 the slots run 1, 2, 3, 1, and so on. A capacity of 0 or less always
            // returns 1.
            fileIndex = 1;
        } else {

            ++fileIndex;
        }

        return fileIndex;
    }

    private static File writeVideoFile(final Context context, final String downloadUrl, final int index) throws IOException {

        logger.debug("VIDEOCACHE writeFile");

        // The .mp4 suffix is added only when the URL ends in .mp4, ignoring case.
        final File file = new File(cacheDir, context.getPackageName() + "-video-cache-file-" + index + (downloadUrl.toLowerCase().endsWith(".mp4") ? ".mp4" : ""));

        PriorityRunner.download(new FileOutputStream(file), downloadUrl);

        logger.debug("VIDEOCACHE writeFile DONE");

        return file;
    }

    public static boolean clearCache() {

        logger.debug("VIDEOCACHE deleteWHOLE");

        return deleteRecursive(cacheDir);
    }

    /**
     * Children go first, since File.delete fails on a non-empty directory. Returns false at the
     * first child that cannot be deleted, and for null.
     */
    public static boolean deleteRecursive(final File fileOrDirectory) {

        boolean ret = false;

        logger.debug("VIDEOCACHE delete");

        if (fileOrDirectory != null) {

            if (fileOrDirectory.isDirectory()) {

                for (final String child : fileOrDirectory.list()) {

                    if (!deleteRecursive(new File(fileOrDirectory, child))) {

                        return false;
                    }
                }
            }

            ret = fileOrDirectory.delete();
        }

        return ret;
    }
}
