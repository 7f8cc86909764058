/*
 * Holds the current host Activity in a volatile static, so any thread sees the latest one, and
 * passes each change on to TapjoyAdLoader.
 */
package welrenex;

import android.app.Activity;

/**
 * Keeps the host's current Activity (null when it has none) and hands it to the Tapjoy adapter
 * (TapjoyAdLoader), which shows its ads from it.
 */
public final class ActivityBinder {

	private static volatile Activity activity;

	private ActivityBinder() {
	}

	public static void setActivity(Activity activity) {
		ActivityBinder.activity = activity;
		TapjoyAdLoader.setActivity(activity);
	}

	public static Activity getActivity() {
		return activity;
	}
}
