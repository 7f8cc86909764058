/*
 * A static holder of one Activity reference, shared across threads through a volatile field;
 * setActivity passes the same value on to AvocarrotFactory.
 */
package welrenex;

import android.app.Activity;

/**
 * Keeps the host's current Activity (null when it has none) and hands it to the Avocarrot adapter
 * (AvocarrotFactory), which shows its ads from it.
 */
public final class CurrentActivityHolder {

	private static volatile Activity activity;

	private CurrentActivityHolder() {
	}

	public static void setActivity(Activity activity) {
		CurrentActivityHolder.activity = activity;
		AvocarrotFactory.setActivity(activity);
	}

	public static Activity getActivity() {
		return activity;
	}
}
