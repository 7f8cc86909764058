/*
 * Holds the current activity and passes each change, or null on clear, to an optional handler.
 * Both setters lock the instance, so the stored activity and the callback stay in step.
 */
package welrenex;

import android.app.Activity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityAware {
	private static final Logger log = LoggerFactory
			.getLogger(ActivityAware.class);
	private Activity activity;
	public ActivityHandler handler;

	public synchronized void setActivity(Activity activity) {
		this.activity = activity;

		if (handler != null) {
			handler.onActivity(activity);
		}

	}

	public synchronized void clearActivity() {
		this.activity = null;

		if (handler != null) {
			handler.onActivity(null);
		}
	}
}
