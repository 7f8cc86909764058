/*
 * Holds the current host Activity in a volatile static, so any thread sees the latest one, and
 * passes each change on to YuMeAdSourceFactory.
 */
package welrenex;

import android.app.Activity;

/**
 * Keeps the host's current Activity (null when it has none) and hands it to the YuMe adapter
 * (YuMeAdSourceFactory), which shows its ads from it.
 */
public final class ActivityReference {

	private static volatile Activity activity;

	private ActivityReference() {
	}

	public static void setActivity(Activity activity) {
		ActivityReference.activity = activity;
		YuMeAdSourceFactory.setActivity(activity);
	}

	public static Activity getActivity() {
		return activity;
	}
}
