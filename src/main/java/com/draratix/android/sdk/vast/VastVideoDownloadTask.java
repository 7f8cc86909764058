package com.draratix.android.sdk.vast;

import android.content.Context;
import android.os.AsyncTask;

import com.draratix.android.sdk.DiskLruCacheHelper;
import com.draratix.android.sdk.utility.DraraTixLog;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads one offer video into the disk cache under its key. On the main thread the listener
 * hears post-execute first, then one of: already cached, success (playable when the server sent a
 * video/* type), or failure. A failure is a connection or HTTP error (neither flag), a file shorter
 * than the announced length that was already committed (removeFromDisk), or a disk cache that could
 * not take the file, so nothing was kept (removeAndRetry).
 */
public class VastVideoDownloadTask extends AsyncTask<Void, Void, Integer> {
    private static final int SUCCESS = 0;
    private static final int ALREADY_CACHED = 1;
    private static final int FAILED = 2;
    private static final int FAILED_REMOVE_FROM_DISK = 3;
    private static final int FAILED_REMOVE_AND_RETRY = 4;

    /** Tasks started and not yet finished; used on the main thread only. */
    public static final List<VastVideoDownloadTask> vastVideoDownloadTaskList = new ArrayList<>();

    public interface VastVideoDownloadTaskListener {
        void onVastVideoDownloadAlreadyCached(String assetKey, long length);

        void onVastVideoDownloadFailure(String assetKey, boolean removeFromDisk, boolean removeAndRetry);

        void onVastVideoDownloadPostExecute();

        void onVastVideoDownloadSuccess(String assetKey, long length, boolean playable);
    }

    /** The asset key: MD5 of the video URL. */
    public final String key;
    private final Context context;
    private final VastVideoDownloadTaskListener listener;
    private final String videoUrl;
    private long length;
    private boolean playable;

    public VastVideoDownloadTask(Context context, VastVideoDownloadTaskListener listener, String key, String videoUrl) {
        this.context = context;
        this.listener = listener;
        this.key = key;
        this.videoUrl = videoUrl;
    }

    public static void cancelAllTasks() {
        for (VastVideoDownloadTask task : new ArrayList<>(vastVideoDownloadTaskList)) {
            task.cancel(true);
        }
        vastVideoDownloadTaskList.clear();
    }

    @Override
    protected void onPreExecute() {
        vastVideoDownloadTaskList.add(this);
    }

    @Override
    protected Integer doInBackground(Void... params) {
        final DiskLruCache.Editor editor;
        try {
            if (DiskLruCacheHelper.containsKeyDiskCache(key)) {
                length = new File(DiskLruCacheHelper.getFilePathDiskCache(key, context)).length();
                return ALREADY_CACHED;
            }
            editor = DiskLruCacheHelper.edit(key);
        } catch (IOException e) {
            DraraTixLog.e("Video cache error for " + videoUrl, e);
            return FAILED_REMOVE_AND_RETRY;
        }
        if (editor == null) {
            DraraTixLog.e("Video cache cannot take " + videoUrl);
            return FAILED_REMOVE_AND_RETRY;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(videoUrl).openConnection();
            connection.setConnectTimeout(VastXMLDownloadTask.TIMEOUT_MILLIS);
            connection.setReadTimeout(VastXMLDownloadTask.TIMEOUT_MILLIS);
            int responseCode = connection.getResponseCode();
            if (responseCode / 100 != 2) {
                DraraTixLog.w("HTTP " + responseCode + " for video " + videoUrl);
                return FAILED;
            }
            String contentType = connection.getContentType();
            playable = contentType != null && contentType.startsWith("video/");
            long expected = connection.getContentLengthLong();
            InputStream in = connection.getInputStream();
            OutputStream out = editor.newOutputStream(0);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    length += read;
                }
            } finally {
                in.close();
                out.close();
            }
            editor.commit();
            if (!DiskLruCacheHelper.containsKeyDiskCache(key)) {
                // The cache drops a file it could not write when the edit is committed.
                return FAILED_REMOVE_AND_RETRY;
            }
            return expected >= 0 && expected != length ? FAILED_REMOVE_FROM_DISK : SUCCESS;
        } catch (IOException e) {
            DraraTixLog.w("Could not download video " + videoUrl + ": " + e);
            return FAILED;
        } finally {
            editor.abortUnlessCommitted();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        vastVideoDownloadTaskList.remove(this);
        listener.onVastVideoDownloadPostExecute();
        switch (result) {
            case ALREADY_CACHED:
                listener.onVastVideoDownloadAlreadyCached(key, length);
                break;
            case SUCCESS:
                listener.onVastVideoDownloadSuccess(key, length, playable);
                break;
            case FAILED_REMOVE_FROM_DISK:
                listener.onVastVideoDownloadFailure(key, true, false);
                break;
            case FAILED_REMOVE_AND_RETRY:
                listener.onVastVideoDownloadFailure(key, false, true);
                break;
            default:
                listener.onVastVideoDownloadFailure(key, false, false);
                break;
        }
    }

    @Override
    protected void onCancelled() {
        vastVideoDownloadTaskList.remove(this);
    }
}
