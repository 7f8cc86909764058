/*
 * Maps each string key to a file name by URL-encoding it, and stores streams. get opens the data
 * file; put hands the stream to StreamUtil.io with a temp file's output, then renames the temp
 * file into the data directory; a null put deletes the file.
 */
package welrenex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import cn.alletia.nga.shell.StreamUtil;

/**
 * Keeps each value in a file of its own under the data directory. A value is written to the temp
 * directory first and then moved into place, so a reader never sees half a file.
 */
public final class DiskStorage implements Cache<String, InputStream> {

    private final File data;
    private final File temp;

    public DiskStorage(File data, File temp) {
        this.data = data;
        this.temp = temp;
    }

    /**
     * URL-encoding stops keys from forming subfolders; for example, "a/b" becomes "a%2Fb".
     */
    private static File file(File dir, String key) throws LoadException {
        try {
            return new File(dir, URLEncoder.encode(key, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new LoadException("Bad key " + key, e);
        }
    }

    @Override
    public InputStream get(String key) throws LoadException {
        try {
            return new FileInputStream(file(data, key));
        } catch (FileNotFoundException e) {
            // A missing file counts as a missing key, which the Cache contract reports as null;
            // the caller must close the returned stream.
            return null;
        }
    }

    @Override
    public void put(String key, InputStream value) throws LoadException {
        File target = file(data, key);
        if (value == null) {
            target.delete();
            return;
        }
        data.mkdirs();
        temp.mkdirs();
        File written = file(temp, key);
        try {
            OutputStream out = new FileOutputStream(written);
            try {
                StreamUtil.io(value, out);
            } finally {
                // Both streams are closed even when writing fails, so put takes ownership of the
                // value stream.
                out.close();
                value.close();
            }
        } catch (IOException e) {
            throw new LoadException("Cannot write " + key, e);
        }
        // The rename is the step that publishes the value; if it fails, LoadException is thrown
        // and the temp file remains.
        if (!written.renameTo(target)) {
            throw new LoadException("Cannot store " + key);
        }
    }

    @Override
    public boolean contains(String key) throws LoadException {
        return file(data, key).exists();
    }
}
