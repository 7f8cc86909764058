// Stand-in for the ad server's VAST tag and video hosts: an HTTP server on 127.0.0.1 that serves the tags and videos it is given.
package com.draratix.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Serves what was put under each path (a VAST inline tag, a wrapper tag or video bytes) and answers
 * 404 for any other path. Every path asked for is kept in requests, in order.
 */
public class VastServer {
    private final HttpServer server;
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    private final Map<String, String> contentTypes = new ConcurrentHashMap<>();
    public final List<String> requests = new CopyOnWriteArrayList<>();

    /** Starts on a free port of 127.0.0.1. */
    public VastServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                requests.add(path);
                byte[] body = bodies.get(path);
                if (body == null) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    exchange.getResponseHeaders().set("Content-Type", contentTypes.get(path));
                    exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body);
                    }
                }
                exchange.close();
            }
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Serves the bytes under the path; returns its URL. */
    public String put(String path, String contentType, byte[] body) {
        contentTypes.put(path, contentType);
        bodies.put(path, body);
        return url(path);
    }

    /** Serves a VAST inline ad for the video, with impression, start and complete pixels under /track. */
    public String putInlineTag(String path, String videoUrl, String duration, String skipOffset, String clickThrough) {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<VAST version=\"3.0\"><Ad id=\"" + path + "\"><InLine>"
                + "<AdSystem>stand-in</AdSystem><AdTitle>" + path + "</AdTitle>"
                + "<Impression><![CDATA[" + url("/track" + path + "/impression") + "]]></Impression>"
                + "<Creatives><Creative><Linear skipoffset=\"" + skipOffset + "\">"
                + "<Duration>" + duration + "</Duration>"
                + "<TrackingEvents>" + tracking(path, "start") + tracking(path, "complete") + "</TrackingEvents>"
                + "<VideoClicks><ClickThrough><![CDATA[" + clickThrough + "]]></ClickThrough></VideoClicks>"
                + "<MediaFiles><MediaFile delivery=\"progressive\" type=\"video/mp4\"><![CDATA[" + videoUrl
                + "]]></MediaFile></MediaFiles>"
                + "</Linear></Creative></Creatives></InLine></Ad></VAST>";
        return put(path, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    /** Serves a VAST wrapper that points to the tag at tagUrl, with its own impression and start pixels. */
    public String putWrapperTag(String path, String tagUrl) {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<VAST version=\"3.0\"><Ad id=\"" + path + "\"><Wrapper>"
                + "<AdSystem>stand-in</AdSystem>"
                + "<VASTAdTagURI><![CDATA[" + tagUrl + "]]></VASTAdTagURI>"
                + "<Impression><![CDATA[" + url("/track" + path + "/impression") + "]]></Impression>"
                + "<Creatives><Creative><Linear><TrackingEvents>" + tracking(path, "start")
                + "</TrackingEvents></Linear></Creative></Creatives></Wrapper></Ad></VAST>";
        return put(path, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    private String tracking(String path, String event) {
        return "<Tracking event=\"" + event + "\"><![CDATA[" + url("/track" + path + "/" + event) + "]]></Tracking>";
    }

    /** How often the path was asked for. */
    public int count(String path) {
        int count = 0;
        for (String request : requests) {
            if (request.equals(path)) {
                count++;
            }
        }
        return count;
    }

    public void stop() {
        server.stop(0);
    }
}
