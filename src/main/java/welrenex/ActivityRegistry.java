package welrenex;

import android.app.Activity;

/**
 * Keeps the host's current Activity (null when it has none) for an ad network that shows its ads
 * from it.
 */
public final class ActivityRegistry {

	private static volatile Activity activity;

	private ActivityRegistry() {
	}

	public static void setActivity(Activity activity) {
		ActivityRegistry.activity = activity;
	}

	public static Activity getActivity() {
		return activity;
	}
}
