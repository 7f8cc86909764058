/*
 * The lookup key for the connection sources: a server path paired with a caller id.
 */
package welrenex;

/**
 * Which connection to open: the server path and the id of the caller.
 */
public final class ConnectionKey {

    private final String path;
    private final String id;

    public ConnectionKey(String path, String id) {
        this.path = path;
        // A null id becomes empty text, so getId never returns null.
        this.id = id == null ? "" : id;
    }

    public String getPath() {
        return path;
    }

    public String getId() {
        return id;
    }
}
