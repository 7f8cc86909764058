/*
 * Holds the current host Activity in a volatile static, so any thread sees the latest one, and
 * passes each change on to NetworkAdFactory.
 */
package welrenex;

import android.app.Activity;

/**
 * Keeps the host's current Activity (null when it has none) and hands it to the AdMob adapter
 * (NetworkAdFactory), which shows its ads from it.
 */
public final class ActivityTracker {

	private static volatile Activity activity;

	private ActivityTracker() {
	}

	public static void setActivity(Activity activity) {
		ActivityTracker.activity = activity;
		NetworkAdFactory.setActivity(activity);
	}

	public static Activity getActivity() {
		return activity;
	}
}
