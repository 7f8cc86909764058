// Stand-in for the ad server: an HTTP server on 127.0.0.1 that answers the creative request of the ad units it is given and fails others.
package com.renriria.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class StubAdServer {

    /** The query of every request received, in order. */
    public final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();
    private final Set<String> adUnits;
    private final HttpServer server;

    /** Starts on a free port; only the given ad units get a creative. */
    public StubAdServer(String... adUnits) throws IOException {
        this.adUnits = new HashSet<>(Arrays.asList(adUnits));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    /** The value for the SDK's "server.url" setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/ad_server";
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        requests.add(query);
        String adUnit = query.get("adUnitId");
        int status;
        String body;
        if (adUnit != null && adUnits.contains(adUnit)) {
            status = 200;
            body = creative(adUnit, query.get("advertisingId"));
        } else {
            status = 404;
            body = "No ad for ad unit " + adUnit;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", (status == 200 ? "text/html" : "text/plain") + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** An MRAID creative for the ad unit: a tap opens a landing page that names unit and device. */
    private static String creative(String adUnit, String advertisingId) throws UnsupportedEncodingException {
        String landing = "https://advertiser.example/landing?adUnit=" + URLEncoder.encode(adUnit, "UTF-8")
                + "&device=" + URLEncoder.encode(String.valueOf(advertisingId), "UTF-8");
        String name = adUnit.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<!DOCTYPE html>\n<html><head><meta name=\"viewport\" content=\"width=device-width\">\n"
                + "<script src=\"mraid.js\"></script></head>\n"
                + "<body style=\"margin:0\"><div id=\"ad\" style=\"background:#1565c0;color:#fff;padding:8px\""
                + " onclick=\"mraid.open('" + landing + "')\">Ad for " + name + "</div>\n"
                + "<script>mraid.addEventListener('ready', function () {"
                + " document.getElementById('ad').title = mraid.getPlacementType(); });</script>\n"
                + "</body></html>\n";
    }

    private static Map<String, String> parseQuery(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                String key = equals < 0 ? pair : pair.substring(0, equals);
                String value = equals < 0 ? "" : pair.substring(equals + 1);
                query.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return query;
    }
}
