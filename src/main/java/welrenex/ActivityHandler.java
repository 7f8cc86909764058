/*
 * Default activity callback whose onActivity ignores its argument; a subclass supplies the
 * reaction to an activity or to null.
 */
package welrenex;

import android.app.Activity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityHandler {
	private static final Logger log = LoggerFactory
			.getLogger(ActivityHandler.class);

	public void onActivity(Activity activity) {
	}

}
