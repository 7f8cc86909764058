/*
 * Collects request parameters in insertion order and renders them as a URL-encoded query string;
 * put returns the same object so calls can be chained.
 */
package network;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The query parameters of a web-service request.
 */
public class RequestParams {
    /**
     * LinkedHashMap keeps first-insertion order; putting a key again replaces its value but keeps
     * its place.
     */
    private final Map<String, String> params = new LinkedHashMap<String, String>();

    public RequestParams put(String key, String value) {
        params.put(key, value);
        return this;
    }

    /** key=value pairs joined by '&', URL-encoded; empty when there are none. */
    public String toQueryString() {
        StringBuilder query = new StringBuilder();
        try {
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (query.length() > 0) {
                    query.append('&');
                }
                // Key and value are form-encoded as UTF-8, so a space becomes '+'; a null value is
                // sent as the text "null". For example, put("q", "a b").put("n", null) gives
                // q=a+b&n=null.
                query.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
        return query.toString();
    }
}
