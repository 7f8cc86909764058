package welrenex;

import android.app.Activity;

/**
 * Keeps the host's current Activity (null when it has none) for an ad network that shows its ads
 * from it.
 */
public final class ActivityReference {

	private static volatile Activity activity;

	private ActivityReference() {
	}

	public static void setActivity(Activity activity) {
		ActivityReference.activity = activity;
	}

	public static Activity getActivity() {
		return activity;
	}
}
