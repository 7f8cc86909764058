/*
 * Callbacks for an ad's lifecycle. onAdLoaded is the only call that carries the view, together
 * with an AdEventCallback.
 */
package welrenex;

/**
 * Receives what a LoadEngine's ad does: loaded (with its view), completed or skipped, failed,
 * closed, video started, expanded.
 */
public interface SolicitListener {
    void onAdLoaded(AdSource view, AdEventCallback callback);

    void onComplete(boolean skipped);

    void onError(AdException e);

    void onStart();

    void onPause();

    void onClose();
}
