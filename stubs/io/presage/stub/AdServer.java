// Stand-in for the ad server of io.presage: ad_to_serve, launch and ad_sync answered from the ad units and campaigns it is given, campaign files served, requests kept.
package io.presage.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs on 127.0.0.1 on a free port. An ad unit has a type, maybe a reward, and campaigns; a
 * campaign lists file names, the first being its page; files are served under
 * /files/&lt;campaign&gt;/&lt;name&gt; when they were given (a listed file that was not gives 404).
 * ad_to_serve answers the first campaign of the asked ad unit, launch the first campaign of the
 * ad unit whose type is the asked type, ad_sync the first ads_to_precache campaigns with their
 * files; with nothing to give, ad_to_serve and launch answer {"status": "no_ad"}.
 */
public class AdServer implements HttpHandler {

    /** A request received: its path, query and JSON body. */
    public static class Request {
        public final String path;
        public final String query;
        public final JSONObject body;

        Request(String path, String query, JSONObject body) {
            this.path = path;
            this.query = query;
            this.body = body;
        }
    }

    public final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());

    private final Map<String, JSONObject> adUnits = new LinkedHashMap<>();
    private final Map<String, List<String>> campaigns = new LinkedHashMap<>();
    private final Map<String, List<String>> campaignFiles = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new LinkedHashMap<>();
    private HttpServer server;

    /** Starts the server and gives its base URL. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
        return url();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** rewardName and rewardValue may be null. */
    public synchronized void adUnit(String id, String type, String rewardName, String rewardValue)
            throws JSONException {
        JSONObject adUnit = new JSONObject().put("id", id).put("type", type);
        if (rewardName != null) {
            adUnit.put("reward_name", rewardName).put("reward_value", rewardValue);
        }
        adUnits.put(id, adUnit);
        campaigns.put(id, new ArrayList<String>());
    }

    public synchronized void campaign(String adUnitId, String campaignId, String... fileNames) {
        campaigns.get(adUnitId).add(campaignId);
        campaignFiles.put(campaignId, Arrays.asList(fileNames));
    }

    public synchronized void file(String campaignId, String name, String content) {
        files.put(campaignId + "/" + name, content.getBytes(StandardCharsets.UTF_8));
    }

    /** The bodies' content of the requests received on a path ("ad_sync", ...). */
    public List<JSONObject> contents(String service) {
        List<JSONObject> contents = new ArrayList<>();
        synchronized (requests) {
            for (Request request : requests) {
                if (request.path.equals("/" + service)) {
                    contents.add(request.body.optJSONObject("content"));
                }
            }
        }
        return contents;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        byte[] answer;
        try {
            if (path.startsWith("/files/")) {
                answer = files.get(path.substring("/files/".length()));
                if (answer == null) {
                    status = 404;
                    answer = new byte[0];
                }
            } else {
                JSONObject body = new JSONObject(read(exchange.getRequestBody()));
                requests.add(new Request(path, exchange.getRequestURI().getQuery(), body));
                answer = answer(path, body.getJSONObject("content")).toString()
                        .getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = 400;
            answer = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer);
        out.close();
    }

    private synchronized JSONObject answer(String path, JSONObject content) throws JSONException {
        if (path.equals("/ad_sync")) {
            String adUnitId = content.optString("ad_unit_id");
            List<String> ids = campaigns.containsKey(adUnitId) ? campaigns.get(adUnitId)
                    : Collections.<String>emptyList();
            ids = ids.subList(0, Math.min(ids.size(), content.optInt("ads_to_precache", ids.size())));
            JSONArray ads = new JSONArray();
            JSONArray cache = new JSONArray();
            for (String campaignId : ids) {
                ads.put(ad(adUnitId, campaignId));
                JSONArray urls = new JSONArray();
                for (String name : campaignFiles.get(campaignId)) {
                    urls.put(fileUrl(campaignId, name));
                }
                cache.put(new JSONObject().put("campaign_id", campaignId).put("files", urls));
            }
            return new JSONObject().put("ad", ads).put("cache", cache);
        }
        String adUnitId = null;
        if (path.equals("/ad_to_serve")) {
            adUnitId = content.optString("ad_unit_id");
        } else if (path.equals("/launch")) {
            for (JSONObject adUnit : adUnits.values()) {
                if (adUnitId == null && adUnit.getString("type").equals(content.optString("type"))) {
                    adUnitId = adUnit.getString("id");
                }
            }
        } else {
            throw new JSONException("unknown service " + path);
        }
        if (adUnitId == null || !campaigns.containsKey(adUnitId) || campaigns.get(adUnitId).isEmpty()) {
            return new JSONObject().put("status", "no_ad");
        }
        return new JSONObject().put("ad", new JSONArray().put(ad(adUnitId, campaigns.get(adUnitId).get(0))));
    }

    private JSONObject ad(String adUnitId, String campaignId) throws JSONException {
        return new JSONObject()
                .put("id", adUnitId + "/" + campaignId)
                .put("campaign_id", campaignId)
                .put("ad_unit", adUnits.get(adUnitId))
                .put("url", fileUrl(campaignId, campaignFiles.get(campaignId).get(0)));
    }

    private String fileUrl(String campaignId, String name) {
        return url() + "files/" + campaignId + "/" + name;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
