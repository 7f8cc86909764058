/*
 * Holds the current host Activity in a volatile static, so any thread sees the latest one, and
 * passes each change on to AdProviderFactory.
 */
package welrenex;

import android.app.Activity;

/**
 * Keeps the host's current Activity (null when it has none) and hands it to the InMobi adapter
 * (AdProviderFactory), which shows its ads from it.
 */
public final class ActivityRegistry {

	private static volatile Activity activity;

	private ActivityRegistry() {
	}

	public static void setActivity(Activity activity) {
		ActivityRegistry.activity = activity;
		AdProviderFactory.setActivity(activity);
	}

	public static Activity getActivity() {
		return activity;
	}
}
