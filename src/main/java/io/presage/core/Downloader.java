/*
 * Fetches one Item with HttpURLConnection and writes the body to a temporary file that is renamed
 * to the final name only after it is complete. copy is also used by WebServices to read response
 * bodies.
 */
package io.presage.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads files into app storage.
 */
public class Downloader {

    /** A file to fetch from url into directory/fileName. */
    public static class Item {
        private final String url;
        private final String directory;
        private final String fileName;

        public Item(String url, String directory, String fileName) {
            this.url = url;
            this.directory = directory;
            this.fileName = fileName;
        }

        public String getUrl() {
            return url;
        }

        public String getDirectory() {
            return directory;
        }

        public String getFileName() {
            return fileName;
        }
    }

    /**
     * Fetches the item; the file appears under its name only once it is complete.
     */
    public static void download(Item item, int timeoutSeconds) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(item.getUrl()).openConnection();
        // Seconds become milliseconds, e.g. 30 gives 30000. A value of 0 means HttpURLConnection
        // waits without limit.
        connection.setConnectTimeout(timeoutSeconds * 1000);
        connection.setReadTimeout(timeoutSeconds * 1000);
        try {
            // Any status but 200 fails the item; 204 or 206, for example, also throw.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.getUrl());
            }
            File directory = new File(item.getDirectory());
            // The result is not checked; if the directory cannot be made, the FileOutputStream
            // below throws.
            directory.mkdirs();
            // The thread id in the name keeps two threads fetching the same file from sharing a
            // temporary file, e.g. "a.png.42.part".
            File part = new File(directory, item.getFileName() + "." + Thread.currentThread().getId() + ".part");
            // copy closes both streams, also when it throws.
            copy(connection.getInputStream(), new FileOutputStream(part));
            // renameTo reports failure with false, so the temporary file is deleted and the item
            // fails.
            if (!part.renameTo(new File(directory, item.getFileName()))) {
                part.delete();
                throw new IOException("could not keep " + item.getFileName());
            }
        } finally {
            // Runs after both success and failure.
            connection.disconnect();
        }
    }

    /** Copies in to out and closes both. */
    static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, and each pass writes exactly the n bytes
            // read into the 8 KB buffer.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
            in.close();
        }
    }
}
