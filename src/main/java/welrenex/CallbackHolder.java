/*
 * Pairs an EventCallback with a timeout in milliseconds; only the callback is exposed through a
 * getter.
 */
package welrenex;

public class CallbackHolder {
    private final EventCallback callback;
    private final long timeoutMillis;

    public CallbackHolder(long timeoutMillis, EventCallback callback) {
        this.callback = callback;
        this.timeoutMillis = timeoutMillis;
    }

    public EventCallback getCallback() {
        return callback;
    }
}
