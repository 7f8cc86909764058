package com.draratix.android.sdk.vast;

import android.os.AsyncTask;

import com.draratix.android.sdk.utility.DraraTixLog;
import com.draratix.android.sdk.utility.Utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads and parses one VAST tag. The listener hears on the main thread: complete (inline ad),
 * wrapper, download failure (no connection or an HTTP error status) or parse failure (response
 * code 0 for an empty response).
 */
public class VastXMLDownloadTask extends AsyncTask<String, Void, VastXMLContent> {
    static final int TIMEOUT_MILLIS = 15000;

    /** Tasks started and not yet finished; used on the main thread only. */
    public static final List<VastXMLDownloadTask> vastXMLDownloadTaskList = new ArrayList<>();

    public interface VastXmlDownloadListener {
        void onVastXmlDownloadComplete(VastXMLContent vastXMLContent);

        void onVastXmlDownloadFailure(String message);

        void onVastXmlParseFailure(String vastTagUrl, String message, int responseCode);

        void onVastXmlWrapper(VastXMLContent vastXMLContent);
    }

    private final VastXmlDownloadListener listener;
    private final String offerId;
    private String vastTagUrl;
    private int responseCode;
    private boolean downloadFailed;
    private String failure;

    public VastXMLDownloadTask(VastXmlDownloadListener listener, String offerId) {
        this.listener = listener;
        this.offerId = offerId;
    }

    public static void cancelAllTasks() {
        for (VastXMLDownloadTask task : new ArrayList<>(vastXMLDownloadTaskList)) {
            task.cancel(true);
        }
        vastXMLDownloadTaskList.clear();
    }

    @Override
    protected void onPreExecute() {
        vastXMLDownloadTaskList.add(this);
    }

    @Override
    protected VastXMLContent doInBackground(String... urls) {
        vastTagUrl = urls[0];
        final String body;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(vastTagUrl).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            responseCode = connection.getResponseCode();
            if (responseCode / 100 != 2) {
                downloadFailed = true;
                failure = "HTTP " + responseCode + " for VAST tag " + vastTagUrl;
                return null;
            }
            body = new String(Utils.readFully(connection.getInputStream()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            downloadFailed = true;
            failure = "Could not download VAST tag " + vastTagUrl + ": " + e;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (body.trim().isEmpty()) {
            responseCode = 0;
            failure = "No data in VAST tag " + vastTagUrl;
            return null;
        }
        try {
            return new VastXMLContent(body, offerId);
        } catch (Exception e) {
            failure = "Could not parse VAST tag " + vastTagUrl + ": " + e.getMessage();
            return null;
        }
    }

    @Override
    protected void onPostExecute(VastXMLContent content) {
        vastXMLDownloadTaskList.remove(this);
        if (content != null && content.getVastTagURI() != null) {
            listener.onVastXmlWrapper(content);
        } else if (content != null) {
            listener.onVastXmlDownloadComplete(content);
        } else if (downloadFailed) {
            DraraTixLog.w(failure);
            listener.onVastXmlDownloadFailure(failure);
        } else {
            DraraTixLog.w(failure);
            listener.onVastXmlParseFailure(vastTagUrl, failure, responseCode);
        }
    }

    @Override
    protected void onCancelled() {
        vastXMLDownloadTaskList.remove(this);
    }
}
