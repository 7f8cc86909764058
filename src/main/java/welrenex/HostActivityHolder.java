/*
 * Keeps one process-wide Activity in a volatile static field that any thread can read. Each set,
 * including null, is also forwarded to YuMeFactory.
 */
package welrenex;

import android.app.Activity;

/**
 * Keeps the host's current Activity (null when it has none) and hands it to the YuMe factory adapter
 * (YuMeFactory), which shows its ads from it.
 */
public final class HostActivityHolder {

	private static volatile Activity activity;

	private HostActivityHolder() {
	}

	public static void setActivity(Activity activity) {
		HostActivityHolder.activity = activity;
		YuMeFactory.setActivity(activity);
	}

	public static Activity getActivity() {
		return activity;
	}
}
