/*
 * Pairs a still-open response stream with a private copy of the response header map.
 */
package welrenex;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class StreamResponse {

    private final InputStream stream;
    private final Map<String, List<String>> headers = new HashMap<String, List<String>>();
    
    public StreamResponse(InputStream body, Map<String, List<String>> headers, int responseCode) {
        this.stream = body;
        this.headers.putAll(headers);
    }

    public final InputStream getStream() {
        // The stream is returned as given, and nothing here closes it.
        return stream;
    }
    
}
