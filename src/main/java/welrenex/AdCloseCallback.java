/*
 * Has a single no-argument method, so any closing action can implement it.
 */
package welrenex;

/**
 * Closes a network ad whose load was given up (timed out or interrupted) after the ad was made.
 */
public interface AdCloseCallback {

	void onClose();
}
