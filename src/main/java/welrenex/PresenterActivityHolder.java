/*
 * Stores the Activity in a volatile static field so every thread sees the latest set. Unlike the
 * other holders, it forwards the Activity nowhere.
 */
package welrenex;

import android.app.Activity;

/**
 * Keeps the host's current Activity (null when it has none) for an ad network that shows its ads
 * from it.
 */
public final class PresenterActivityHolder {

	private static volatile Activity activity;

	private PresenterActivityHolder() {
	}

	public static void setActivity(Activity activity) {
		PresenterActivityHolder.activity = activity;
	}

	public static Activity getActivity() {
		return activity;
	}
}
