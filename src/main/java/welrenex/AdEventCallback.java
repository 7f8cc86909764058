/*
 * Callback interface reporting when an ad is shown and later dismissed.
 */
package welrenex;

public interface AdEventCallback {
    void onShown();
    void onDismissed();
}
