/*
 * Ad holder with a no-op onActivity and a DismissCallback reference that is only read through
 * getCallback.
 */
package welrenex;

import android.app.Activity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdContainer {

	private static final Logger log = LoggerFactory
			.getLogger(AdContainer.class);

	private DismissCallback callback;

	public void onActivity(Activity activity) {
	}

	public DismissCallback getCallback() {
		return callback;
	}

	public class DismissCallback {
	}

}
