/*
 * Runs one HTTP GET per call on AsyncTask's thread pool and reports the outcome to a
 * ResponseHandler on the main thread. getNetworkResponse checks its input and starts a
 * UrlFetchTask, download fetches the body in the background, and deliverResult or onCancelled then
 * calls the handler. Success arrives as onResult(true, body); a bad URL, failed request, missing
 * body or cancellation arrives as onResult(false, null).
 */
package com.renriria.sdk;

import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Handles network connections.
 */
public class NetworkConnector {

    /**
     * status is true only together with a non-null body; each failure path in this file passes
     * (false, null).
     */
    interface ResponseHandler {
        void onResult(boolean status, @Nullable String result);
    }

    private NetworkConnector() {
    }

    /**
     * Launches an asynchronous http request for the given host URL.
     *
     * @param url     target URL
     * @param handler callback function
     * @return a task to fetch result from given URL
     */
    public static UrlFetchTask getNetworkResponse(
            @Nullable String url, @NonNull ResponseHandler handler) {
        // Stays null when no task is started: the handler is null, the url is null, or the
        // executor rejects the task.
        UrlFetchTask task = null;
        // With a null handler nothing is started and null is returned, since no result could be
        // reported.
        if (handler != null) {
            if (url == null) {
                AdZoneLogger.sharedLogger().warning("NetworkConnector", "Failed to obtain network " +
                        "resposne from empty URL ");
                // A null url reports failure synchronously on the calling thread, before this
                // method returns.
                handler.onResult(false, null);
            } else {
                task = new UrlFetchTask(handler);
                try {
                    // THREAD_POOL_EXECUTOR lets requests run in parallel instead of queueing on
                    // AsyncTask's serial default. If starting throws, failure is reported at once
                    // and null is returned instead of the task.
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
                } catch (Exception e) {
                    handler.onResult(false, null);
                    task = null;
                }
            }
        }
        return task;
    }

    /**
     * Fetches response from given URL.
     */
    static class UrlFetchTask extends AsyncTask<String, Void, String> {

        @NonNull
        private final ResponseHandler handler;
        /**
         * Written on the worker thread in download and read in deliverResult on the main thread,
         * after AsyncTask has handed over the result.
         */
        private boolean succeeded = false;

        @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
        UrlFetchTask(@NonNull ResponseHandler handler) {
            this.handler = handler;
        }

        @Override
        protected String doInBackground(String... params) {
            return download(params);
        }

        @Override
        protected void onPostExecute(String result) {
            deliverResult(result);
        }

        protected String download(String... params) {
            String data = null;
            HttpURLConnection urlConnection = null;
            InputStream in = null;
            // Only params[0] is used; when it is absent or null, null is returned and
            // deliverResult reports failure.
            if (params == null || params.length == 0 || params[0] == null) {
                AdZoneLogger.sharedLogger().warning("NetworkConnector", "Failed to execute empty " +
                        "url.");
                return data;
            }

            final String urlString = params[0];
            try {
                AdZoneLogger.sharedLogger().debug("NetworkConnector", "Request url .." + urlString);
                urlConnection = (HttpURLConnection) new URL(urlString).openConnection();
                urlConnection.setDoOutput(false);
                urlConnection.setDoInput(true);
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("User-Agent", AdZone.getUserAgent());
                // Only the connect phase gets a time limit here: 3000 ms.
                urlConnection.setConnectTimeout(3000);
                in = new BufferedInputStream(urlConnection.getInputStream());
                // isConnected only tests for a non-null connection, so once getInputStream has
                // returned without throwing, the body is read and the request counts as
                // successful.
                if (isConnected(urlConnection)) {
                    succeeded = true;
                    data = readStream(in);
                }
            } catch (InterruptedIOException e) {
                succeeded = false;
                // Cancelling the task can interrupt the blocking read, which shows up as
                // InterruptedIOException; that case is logged as expected, while any other
                // interruption is logged with error E_30603.
                if (isCancelled()) {
                    AdZoneLogger.sharedLogger().debug("NetworkConnector", "URL connection " +
                            "has been interruped as network request has been cancelled");
                } else {
                    AdZoneLogger.sharedLogger().debug("NetworkConnector",
                            AdZoneError.E_30603.toString() +
                                    " URL connection has been interruped " + e.getMessage());
                }
            } catch (Exception e) {
                succeeded = false;
                AdZoneLogger.sharedLogger().error("NetworkConnector", "Internal error." + e);
            } finally {
                // The stream is closed before the connection is disconnected, and each only if it
                // was opened, so a failure before opening leaves nothing to clean up.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return data;
        }

        protected void deliverResult(String result) {
            // AsyncTask sends a cancelled task to onCancelled instead of onPostExecute; this check
            // sends a call made after cancellation there too, so the handler still gets (false,
            // null).
            if (isCancelled()) {
                onCancelled();
            } else {
                // A null body counts as failure even when succeeded was set, for example when
                // readStream was given no stream.
                if (result == null) {
                    handler.onResult(false, null);
                } else {
                    handler.onResult(succeeded, result);
                }
            }
        }

        @Override
        protected void onCancelled() {
            AdZoneLogger.sharedLogger().debug("NetworkConnector", "Network task cancelled.");
            handler.onResult(false, null);
        }

        @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
        boolean isConnected(URLConnection conection) {
            return conection != null;
        }

        @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
        String readStream(InputStream in) throws IOException {
            if (in != null) {
                // The reader uses the platform's default charset. Each line gets '\n' appended, so
                // a body "a\r\nb" becomes "a\nb\n", with a trailing newline even when the body had
                // none.
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append('\n');
                }
                return sb.toString();
            }
            return null;
        }
    }
}
