package welrenex;

import android.app.Activity;

/**
 * Keeps the host's current Activity (null when it has none) for an ad network that shows its ads
 * from it.
 */
public final class ForegroundActivityHolder {

	private static volatile Activity activity;

	private ForegroundActivityHolder() {
	}

	public static void setActivity(Activity activity) {
		ForegroundActivityHolder.activity = activity;
	}

	public static Activity getActivity() {
		return activity;
	}
}
