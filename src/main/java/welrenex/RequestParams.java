/*
 * Keeps RequestHeaders' connection setup but swaps both hooks: query() carries the ids as UTF-8
 * URL-encoded parameters and addHeaders sets nothing, so each id is sent once.
 */
package welrenex;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

/**
 * The fallback connections: like RequestHeaders, but the ids go in the query string.
 */
public final class RequestParams extends RequestHeaders {

    public RequestParams(String sourceId) {
        super(sourceId);
    }

    @Override
    String query(ConnectionKey key) throws UnsupportedEncodingException {
        // Example: id "a b" with sourceId "s" gives "?key=a+b&source=s"; an empty sourceId gives
        // just "?key=a+b".
        String query = "?key=" + URLEncoder.encode(key.getId(), "UTF-8");
        return sourceId.isEmpty() ? query : query + "&source=" + URLEncoder.encode(sourceId, "UTF-8");
    }

    /**
     * The empty override leaves the request with no id headers at all.
     */
    @Override
    void addHeaders(HttpURLConnection connection, ConnectionKey key) {
    }
}
