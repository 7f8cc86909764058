/*
 * Receives an AdEvent when it starts, completes, or fails.
 */
package welrenex;

public interface EventCallback {

    void onStart(AdEvent adEvent);

    void onComplete(AdEvent adEvent);

    void onError(AdEvent adEvent);
}
