package welrenex;

import android.app.Activity;

/**
 * Keeps the host's current Activity (null when it has none) for an ad network that shows its ads
 * from it.
 */
public final class ActivityTracker {

	private static volatile Activity activity;

	private ActivityTracker() {
	}

	public static void setActivity(Activity activity) {
		ActivityTracker.activity = activity;
	}

	public static Activity getActivity() {
		return activity;
	}
}
