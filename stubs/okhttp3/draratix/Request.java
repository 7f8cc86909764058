// Stand-in for the relocated HTTP client's Request type (okhttp3); a type only.
package okhttp3.draratix;

public final class Request {
}
