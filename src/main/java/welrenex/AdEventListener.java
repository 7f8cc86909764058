/*
 * Listener interface reporting when an ad is shown and later dismissed.
 */
package welrenex;

public interface AdEventListener{
	void onShown();
	void onDismissed();
}
