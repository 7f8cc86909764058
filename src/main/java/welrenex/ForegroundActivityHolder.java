/*
 * Keeps one process-wide Activity in a volatile static field, so a read on any thread sees the
 * latest set. Each set, including null, is also passed on to VungleAdProvider.
 */
package welrenex;

import android.app.Activity;

/**
 * Keeps the host's current Activity (null when it has none) and hands it to the Vungle adapter
 * (VungleAdProvider), which shows its ads from it.
 */
public final class ForegroundActivityHolder {

	private static volatile Activity activity;

	private ForegroundActivityHolder() {
	}

	public static void setActivity(Activity activity) {
		ForegroundActivityHolder.activity = activity;
		VungleAdProvider.setActivity(activity);
	}

	public static Activity getActivity() {
		return activity;
	}
}
