/*
 * Keeps a response body and its own copy of the header map for callers of fetchResponse.
 */
package welrenex;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class HttpResponse {

    private final byte[] body;
    private final Map<String, List<String>> headers = new HashMap<String, List<String>>();
    
    public HttpResponse(byte[] body, Map<String, List<String>> headers, int responseCode) {
        this.body = body;
        // Copies the entries, so later changes to the caller's map are not seen here.
        this.headers.putAll(headers);
    }

    public final byte[] getBody() {
        return body;
    }

    public final Map<String, List<String>> getHeaders() {
        // Returns a new map on each call, so adding or removing entries in it leaves the stored
        // headers unchanged.
        return new HashMap<String, List<String>>(headers);
    }
    
}
