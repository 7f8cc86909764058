// Stand-in for the SDK's config, log and assets server: serves the configuration and the asset files it is given and keeps the event batches it receives.
package welrenex.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Runs on 127.0.0.1. POST config: answers with the settings and ad sources set here, and the
 * device id (a new one for a device that has none). POST events: keeps the batch and answers with
 * the device id, adding the configuration when the batch was logged under another config version.
 * GET assets/NAME: the file NAME.png of the assets folder (the SDK's demo images by default).
 * Any other path answers with the caller's address, as a public IP lookup does (for requests sent
 * here as an HTTP proxy). The data stays when the server is stopped and started again.
 */
public final class WelrenexServer {

    /** The config requests received, with the "key" and "source" they came with. */
    public final List<JSONObject> configRequests = Collections.synchronizedList(new ArrayList<JSONObject>());
    /** The event batches received. */
    public final List<JSONObject> batches = Collections.synchronizedList(new ArrayList<JSONObject>());
    /** How long the answer to an event batch takes, as on a slow network. */
    public volatile long eventDelayMillis;
    /** The refresh interval (the seconds a loaded ad keeps) and first percentage of the sources added from now on. */
    public volatile int refreshInterval = 30;
    public volatile int firstPercentage = 100;
    /** The names of the assets asked for. */
    public final List<String> assetRequests = Collections.synchronizedList(new ArrayList<String>());
    /** The folder the assets are served from. */
    public volatile File assets = new File("stubs/welrenex/server/assets");
    /** The hosts whose address lookups came here. */
    public final List<String> ipLookups = Collections.synchronizedList(new ArrayList<String>());

    private JSONObject settings = new JSONObject();
    private final List<JSONObject> sources = new ArrayList<JSONObject>();
    private int devices;
    private int port;
    private HttpServer server;

    public synchronized WelrenexServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        port = server.getAddress().getPort();
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
        return this;
    }

    public synchronized void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + port + "/";
    }

    public int port() {
        return port;
    }

    /** Sets the client settings the configuration carries. */
    public synchronized WelrenexServer config(String version, boolean adsEnabled, int adsPerDay, int interval,
            boolean logEventDisabled, String assetsUrl, String homescreens, boolean richMedia) {
        try {
            settings = new JSONObject().put("configVersion", version).put("adsEnabled", adsEnabled)
                    .put("adsPerDay", adsPerDay).put("interval", interval).put("logEventDisabled", logEventDisabled)
                    .put("assetsUrl", assetsUrl).put("homescreens", homescreens).put("richMediaEnabled", richMedia);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    /** Adds an ad source; params is its "K=V;K=V" account string, adTypes a comma list of ad type codes. */
    public synchronized WelrenexServer source(int typeId, int partnerId, String params, int priority, int groupId,
            int groupWeight, String adTypes) {
        try {
            sources.add(new JSONObject().put("sourceTypeID", typeId).put("partnerAdSourceId", partnerId)
                    .put("partnerAdSourceAccountId", params).put("priority", priority).put("refreshInterval", refreshInterval)
                    .put("adTypePriority", adTypes).put("triggerID", 1).put("firstPercentage", firstPercentage)
                    .put("subsequentPercentage", 50).put("kitkatRMEnable", false).put("groupID", groupId)
                    .put("groupWeight", groupWeight));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String reply;
        try {
            if (path.equals("/config")) {
                JSONObject request = request(exchange);
                configRequests.add(request);
                reply = configuration(deviceId(request)).toString();
            } else if (path.equals("/events")) {
                JSONObject batch = request(exchange);
                batches.add(batch);
                sleep(eventDelayMillis);
                JSONObject answer = new JSONObject().put("deviceId", deviceId(batch));
                synchronized (this) {
                    if (!settings.optString("configVersion").equals(batch.getString("configVersion"))) {
                        answer.put("config", configuration(answer.getString("deviceId")));
                    }
                }
                reply = answer.toString();
            } else if (path.startsWith("/assets/")) {
                String name = path.substring("/assets/".length());
                assetRequests.add(name);
                File file = new File(assets, name + ".png");
                if (!file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                send(exchange, Files.readAllBytes(file.toPath()));
                return;
            } else {
                ipLookups.add(exchange.getRequestURI().getHost());
                reply = exchange.getRemoteAddress().getAddress().getHostAddress() + "\n";
            }
        } catch (JSONException e) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        send(exchange, reply.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static void sleep(long millis) throws IOException {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    /** The request's JSON body, with the key and source from its headers or query. */
    private static JSONObject request(HttpExchange exchange) throws IOException, JSONException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) {
            bytes.write(buffer, 0, n);
        }
        JSONObject request = new JSONObject(bytes.toString("UTF-8"));
        String key = exchange.getRequestHeaders().getFirst("X-Key");
        String source = exchange.getRequestHeaders().getFirst("X-Source");
        request.put("idKey", key == null ? "" : key).put("idSource", source == null ? "" : source);
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                request.put(kv[0].equals("key") ? "idKey" : "idSource", URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        return request;
    }

    private synchronized String deviceId(JSONObject request) {
        String id = request.optString("deviceId");
        return id.isEmpty() || id.equals("0") ? "device-" + (++devices) : id;
    }

    private synchronized JSONObject configuration(String deviceId) throws JSONException {
        JSONObject config = new JSONObject(settings.toString()).put("deviceId", deviceId);
        JSONArray array = new JSONArray();
        for (JSONObject source : sources) {
            array.put(source);
        }
        return config.put("adSources", array);
    }
}
