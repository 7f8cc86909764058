// Stand-in for the SDK's config, log, assets and house-ad server: serves the configuration, the asset files, schema sets and ads it is given and keeps the event batches, error reports and tracker pings it receives.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
 * The ad server: GET schemas/ID answers the schema set of that id (404 for none). GET ad?unit=U
 * answers the unit's ad as JSON: "html" (its markup, an MRAID creative among them), "image" (the
 * URL of its picture, at image?unit=U) and "video" (the URL of its video, at video/NAME), "click"
 * (where a click goes), "redirect" (creative?unit=U, the bare markup), and the trackers "imp" and
 * "clickTrack" (track/...) and "close" (the URL that closes it). GET vast?unit=U answers the unit's
 * VAST document, built from the parts it is given (or the body given as it is), and
 * companion?unit=U the markup of its companion; GET video/NAME the bytes of that video.
 * GET page?unit=U answers a page whose script shows the markup and calls JSInterface.adLoaded(),
 * or JSInterface.adUnavailable() for a unit without markup. A unit with no ad gets 204 (no fill).
 * A rewarded unit's replies carry the x-rewarded-video-* headers. GET track/... is a tracker ping,
 * POST errors an error report.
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
    /** The ad server requests received (path and query), schema sets included. */
    public final List<String> adRequests = Collections.synchronizedList(new ArrayList<String>());
    /** The tracker pings received (path and query). */
    public final List<String> pings = Collections.synchronizedList(new ArrayList<String>());
    /** The error reports received. */
    public final List<JSONObject> errors = Collections.synchronizedList(new ArrayList<JSONObject>());

    private JSONObject settings = new JSONObject();
    private final List<JSONObject> sources = new ArrayList<JSONObject>();
    private final Map<String, String> schemaSets = new HashMap<String, String>();
    private final Map<String, String> markups = new HashMap<String, String>();
    private final Map<String, byte[]> images = new HashMap<String, byte[]>();
    private final Map<String, String> clickUrls = new HashMap<String, String>();
    private final Map<String, String> rewards = new HashMap<String, String>();
    private final Map<String, byte[]> videoFiles = new HashMap<String, byte[]>();
    private final Map<String, String> videos = new HashMap<String, String>();
    private final Map<String, String> vastDocuments = new HashMap<String, String>();
    private final Map<String, String> companions = new HashMap<String, String>();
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

    /** Not synchronized: stopping waits for a request in progress, which may need the lock. */
    public void stop() {
        HttpServer running;
        synchronized (this) {
            running = server;
        }
        running.stop(0);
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

    /** Sets the schema set (its JSON) served under the id. */
    public synchronized WelrenexServer schemaSet(String id, String json) {
        schemaSets.put(id, json);
        return this;
    }

    /** Gives the unit an HTML ad whose clicks go to clickUrl. */
    public synchronized WelrenexServer htmlAd(String unit, String markup, String clickUrl) {
        markups.put(unit, markup);
        clickUrls.put(unit, clickUrl);
        return this;
    }

    /** Gives the unit an image ad (PNG bytes) whose clicks go to clickUrl. */
    public synchronized WelrenexServer imageAd(String unit, byte[] png, String clickUrl) {
        images.put(unit, png);
        clickUrls.put(unit, clickUrl);
        return this;
    }

    /** Serves the bytes as the video of that name, at video/NAME. */
    public synchronized WelrenexServer videoFile(String name, byte[] bytes) {
        videoFiles.put(name, bytes);
        return this;
    }

    /** Gives the unit a video ad: the video of that name served here, whose clicks go to clickUrl. */
    public synchronized WelrenexServer videoAd(String unit, String video, String clickUrl) {
        videos.put(unit, video);
        clickUrls.put(unit, clickUrl);
        return this;
    }

    /**
     * Gives the unit a VAST ad: the video of that name served here, whose clicks go to clickUrl;
     * trackers here (track/EVENT?unit=U) for its impression, click, playback events and close; with
     * companion markup, a companion of that size (served at companion?unit=U) whose clicks go to
     * companionClick and ping track/companionClick.
     */
    public synchronized WelrenexServer vastAd(String unit, String video, String clickUrl, String companion,
            int width, int height, String companionClick) {
        String track = url() + "track/";
        StringBuilder events = new StringBuilder();
        for (String event : new String[] { "start", "firstQuartile", "midpoint", "thirdQuartile", "complete", "close" }) {
            events.append("<Tracking event=\"").append(event).append("\">").append(cdata(track + event + "?unit=" + unit))
                    .append("</Tracking>");
        }
        String companionAds = "";
        if (companion != null) {
            companions.put(unit, companion);
            companionAds = "<CompanionAds><Companion width=\"" + width + "\" height=\"" + height + "\"><IFrameResource>"
                    + cdata(url() + "companion?unit=" + unit) + "</IFrameResource><CompanionClickThrough>"
                    + cdata(companionClick) + "</CompanionClickThrough><CompanionClickTracking>"
                    + cdata(track + "companionClick?unit=" + unit) + "</CompanionClickTracking></Companion></CompanionAds>";
        }
        return vastBody(unit, "<VAST version=\"2.0\"><Ad id=\"" + unit + "\"><InLine><AdSystem>stand-in</AdSystem>"
                + "<AdTitle>" + unit + "</AdTitle><Impression>" + cdata(track + "impression?unit=" + unit) + "</Impression>"
                + "<Creatives><Creative><Linear><Duration>00:00:10</Duration><TrackingEvents>" + events
                + "</TrackingEvents><VideoClicks><ClickThrough>" + cdata(clickUrl) + "</ClickThrough><ClickTracking>"
                + cdata(track + "click?unit=" + unit) + "</ClickTracking></VideoClicks><MediaFiles>"
                + "<MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"640\" height=\"360\">"
                + cdata(url() + "video/" + video) + "</MediaFile></MediaFiles></Linear></Creative></Creatives>"
                + companionAds + "</InLine></Ad></VAST>");
    }

    /** Serves the body, as it is, as the unit's VAST document. */
    public synchronized WelrenexServer vastBody(String unit, String body) {
        vastDocuments.put(unit, body);
        return this;
    }

    private static String cdata(String text) {
        return "<![CDATA[" + text + "]]>";
    }

    /** Makes the unit rewarded: watching its ad to the end earns amount of the currency. */
    public synchronized WelrenexServer reward(String unit, String currency, int amount) {
        rewards.put(unit, currency + "\n" + amount);
        return this;
    }

    /** The ad server's part; false for a path it does not serve. */
    private synchronized boolean serveAd(HttpExchange exchange, String path) throws IOException, JSONException {
        String query = exchange.getRequestURI().getRawQuery();
        String unit = query == null || !query.startsWith("unit=") ? "" : URLDecoder.decode(query.substring(5), "UTF-8");
        String asked = path + (query == null ? "" : "?" + query);
        String markup = markups.get(unit);
        if (path.startsWith("/video/") && videoFiles.containsKey(path.substring(7))) {
            send(exchange, videoFiles.get(path.substring(7)));
        } else if (path.startsWith("/video/")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        } else if (path.startsWith("/track/")) {
            pings.add(asked);
            send(exchange, new byte[0]);
        } else if (path.equals("/errors")) {
            errors.add(request(exchange));
            send(exchange, new byte[0]);
        } else if (path.startsWith("/schemas/") || path.equals("/ad") || path.equals("/creative")
                || path.equals("/image") || path.equals("/page") || path.equals("/vast") || path.equals("/companion")) {
            adRequests.add(asked);
            String reward = rewards.get(unit);
            if (reward != null) {
                exchange.getResponseHeaders().add("x-rewarded-video-completion-url", url() + "track/reward?unit=" + unit);
                exchange.getResponseHeaders().add("x-rewarded-video-currency-name", reward.split("\n")[0]);
                exchange.getResponseHeaders().add("x-rewarded-video-currency-amount", reward.split("\n")[1]);
            }
            String schemaSet = schemaSets.get(path.substring(path.lastIndexOf('/') + 1));
            if (path.startsWith("/schemas/") && schemaSet != null) {
                send(exchange, schemaSet.getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/schemas/")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            } else if (path.equals("/page")) {
                String script = markup == null ? "JSInterface.adUnavailable();"
                        : "document.body.innerHTML = " + JSONObject.quote(markup) + "; JSInterface.adLoaded();";
                send(exchange, ("<html><body><script>" + script + "</script></body></html>").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/image") && images.containsKey(unit)) {
                send(exchange, images.get(unit));
            } else if (path.equals("/creative") && markup != null) {
                send(exchange, markup.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/vast") && vastDocuments.containsKey(unit)) {
                send(exchange, vastDocuments.get(unit).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/companion") && companions.containsKey(unit)) {
                send(exchange, companions.get(unit).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/ad") && (markup != null || images.containsKey(unit) || videos.containsKey(unit))) {
                String track = url() + "track/";
                JSONObject ad = new JSONObject().put("click", clickUrls.get(unit)).put("imp", track + "impression?unit=" + unit)
                        .put("clickTrack", track + "click?unit=" + unit).put("close", url() + "close?unit=" + unit);
                if (images.containsKey(unit)) {
                    ad.put("image", url() + "image?unit=" + unit);
                }
                if (videos.containsKey(unit)) {
                    ad.put("video", url() + "video/" + videos.get(unit));
                }
                if (markup != null) {
                    ad.put("html", markup).put("redirect", url() + "creative?unit=" + unit);
                }
                send(exchange, ad.toString().getBytes(StandardCharsets.UTF_8));
            } else {
                exchange.sendResponseHeaders(204, -1);
                exchange.close();
            }
        } else {
            return false;
        }
        return true;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String reply;
        try {
            if (serveAd(exchange, path)) {
                return;
            } else if (path.equals("/config")) {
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
