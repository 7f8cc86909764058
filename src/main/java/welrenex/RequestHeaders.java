/*
 * Builds an HTTP connection for a ConnectionKey without sending anything. The address is the
 * server base, then the key's path, then whatever query() returns. Connect and read timeouts are
 * set next, then addHeaders() adds request headers. load is final and fixes this order, so
 * subclasses change only the two package-private hooks; RequestParams uses them to move the ids
 * from headers into the query.
 */
package welrenex;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens connections to the config and log server at AdContext.getServerUrl(); the caller's id and
 * the source id (none when empty) go in request headers.
 */
public class RequestHeaders extends AbstractValueSource<ConnectionKey, HttpURLConnection> {

    final String sourceId;

    public RequestHeaders(String sourceId) {
        this.sourceId = sourceId;
    }

    @Override
    public final HttpURLConnection load(ConnectionKey key) throws LoadException {
        String base = AdContext.getServerUrl();
        // Checked before any URL is built, so an unset base fails as LoadException instead of
        // becoming a URL that starts with the text "null".
        if (base == null) {
            throw new LoadException("No server URL set");
        }
        try {
            // A malformed result throws MalformedURLException, which is an IOException, so it also
            // ends as LoadException below.
            HttpURLConnection connection = (HttpURLConnection) new URL(base + key.getPath() + query(key)).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            addHeaders(connection, key);
            return connection;
        } catch (IOException e) {
            throw new LoadException("Cannot open " + key.getPath(), e);
        }
    }

    /**
     * The default hook adds no query, so the address is exactly base plus path; its
     * UnsupportedEncodingException is an IOException that load catches.
     */
    String query(ConnectionKey key) throws UnsupportedEncodingException {
        return "";
    }

    /**
     * Runs after the timeouts are set and before the connection is returned, while request
     * properties can still be changed.
     */
    void addHeaders(HttpURLConnection connection, ConnectionKey key) {
        connection.setRequestProperty("X-Key", key.getId());
        if (!sourceId.isEmpty()) {
            connection.setRequestProperty("X-Source", sourceId);
        }
    }
}
