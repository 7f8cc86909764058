/*
 * Joins the base URL and a service name and sends requests over HttpURLConnection. sendRequest
 * runs on a cached thread pool and answers through a ResponseCallback; sendRequestSync runs on the
 * caller's thread and returns a Response. Both share connect, which builds the query, method,
 * headers and JSON body, and read, which decodes the body as UTF-8. RequestBuilder supplies a body
 * with device fields and a package query parameter. The timeout is 0, meaning no limit, until
 * setTimeout is called.
 */
package io.presage.core;

import android.content.Context;
import android.os.Build;

import network.RequestParams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * The ad server's web services (ad_to_serve, launch, ad_sync) under the base URL of the SDK
 * settings, over HTTP.
 */
public class WebServices {
    /** Request methods as sendRequest takes them. */
    public static final int GET = 0;
    /**
     * Any method value other than POST is sent as GET.
     */
    public static final int POST = 1;

    private final Context context;
    private final String baseUrl;
    /**
     * Reuses idle threads and creates new ones as needed, so concurrent requests do not wait for
     * each other.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Seconds, applied to both the connect and the read timeout of every later request.
     */
    private int timeout;

    public WebServices(Context context, String baseUrl) {
        this.context = context;
        this.baseUrl = baseUrl;
    }

    /** Makes the common parts of a request. */
    public class RequestBuilder {

        /** A fresh body with the device fields; the caller adds its content. */
        public JSONObject getBody() {
            // A new object on each call, so callers can add their own fields without affecting
            // other requests; os_version is the SDK level, e.g. 30.
            Map<String, Object> device = new HashMap<String, Object>();
            device.put("model", Build.MODEL);
            device.put("os_version", Build.VERSION.SDK_INT);
            return new JSONObject(device);
        }

        public RequestParams getParams() {
            // The app's package name as the package query parameter.
            return new RequestParams().put("package", context.getPackageName());
        }
    }

    public static class Response {
        private final Body body;

        Response(String body) {
            this.body = new Body(body);
        }

        public Body getBody() {
            return body;
        }
    }

    public static class Body {
        private final String string;

        Body(String string) {
            this.string = string;
        }

        public String getString() {
            return string;
        }
    }

    public RequestBuilder getRequestBuilder() {
        return new RequestBuilder();
    }

    public String getUrl(String service) {
        // No separator is added, so the base URL must end with one: a base ending in "/" followed
        // by "launch" gives the launch service.
        return baseUrl + service;
    }

    /** Connect and read timeout in seconds. */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * Sends the request on a worker thread and gives the answer to callback there; headers may be
     * null.
     */
    public void sendRequest(final String url, final RequestParams params, final int method,
            final String body, final ResponseCallback callback, final Map<String, String> headers) {
        // The callback runs on the pool thread, so callers must switch threads themselves before
        // touching views.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = connect(url, params, method, body, headers);
                    int code = connection.getResponseCode();
                    // Codes of 400 and above go to onError with the status message; every lower
                    // code, 3xx included, is read as a body.
                    if (code >= 400) {
                        callback.onError(code, connection.getResponseMessage());
                    } else {
                        callback.onResponse(read(connection.getInputStream()));
                    }
                } catch (IOException e) {
                    // Connect, send and read failures all arrive as -1 with the exception's
                    // message.
                    callback.onError(-1, e.getMessage());
                }
            }
        });
    }

    /** Sends the request on the calling thread; an HTTP error status throws. */
    public Response sendRequestSync(String url, RequestParams params, int method, String body)
            throws IOException {
        HttpURLConnection connection = connect(url, params, method, body, null);
        int code = connection.getResponseCode();
        // The same 400 limit as sendRequest applies, but it throws instead of calling back.
        if (code >= 400) {
            throw new IOException("HTTP " + code + " from " + url);
        }
        return new Response(read(connection.getInputStream()));
    }

    private HttpURLConnection connect(String url, RequestParams params, int method, String body,
            Map<String, String> headers) throws IOException {
        // Without params, or with an empty query string, no "?" is added.
        String query = params == null ? "" : params.toQueryString();
        HttpURLConnection connection = (HttpURLConnection) new URL(query.isEmpty() ? url
                : url + "?" + query).openConnection();
        connection.setConnectTimeout(timeout * 1000);
        connection.setReadTimeout(timeout * 1000);
        // Every property is set before getOutputStream or getResponseCode opens the connection,
        // which would reject later settings.
        connection.setRequestMethod(method == POST ? "POST" : "GET");
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        // A body is sent only with POST; for GET it is ignored.
        if (method == POST && body != null) {
            connection.setDoOutput(true);
            // Set after the caller's headers, so it replaces any Content-Type among them.
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body.getBytes("UTF-8"));
            } finally {
                out.close();
            }
        }
        return connection;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // copy closes the response stream, and the bytes are decoded as UTF-8 whatever charset the
        // server names.
        Downloader.copy(in, out);
        return out.toString("UTF-8");
    }
}
