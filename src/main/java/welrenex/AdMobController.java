/*
 * Owns at most one AdMobLoader at a time and relays activity changes, listener registration and
 * readiness queries to it. load() builds the loader once and starts it only if an activity is
 * already known; otherwise a later setActivity starts it. show(), dispose() and release() each
 * drop the loader, so the next load() builds a fresh one.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdMobController {

	private static final Logger log = LoggerFactory

	.getLogger(AdMobController.class);

	private Activity activity;

	public AdMobLoader adMob;
	private final Context context;
	private final String unitId;
	private final Map<String, String> extras;
	private boolean disabled;
	private final boolean testMode;

	public void show(Activity activity) {
		if (adMob != null) {
			adMob.show(activity);
			adMob = null;
		}

	}
	
	public boolean hasFailed(){
		return adMob!=null?adMob.hasFailed():false;
	}

	

	public AdMobController(Context context, String unitId, boolean testMode,
			Map<String, String> extras) {
		super();
		this.context = context;
		this.unitId = unitId;
		this.testMode = testMode;
		this.extras = extras;
	}

	public synchronized void load() {

		if (this.adMob != null || disabled) {
			return;
		}
		adMob = new AdMobLoader(context, unitId, testMode, extras);

		if (activity != null) {
			adMob.load(activity);
		}
	}

	public synchronized void dispose() {
		if (this.adMob != null) {
			adMob.dispose();
			adMob = null;
		}
	}

	/**
	 * Drops the loader without calling its dispose(), unlike dispose().
	 */
	public synchronized void release() {
		if (this.adMob != null) {
			adMob = null;
		}

	}

	public synchronized void setActivity(Activity activity) {
		this.activity = activity;

		if (adMob != null) {
			adMob.load(activity);
		}

	}

	public synchronized void clearActivity() {
		this.activity = null;

		if (adMob != null) {
			adMob.load(null);
		}
	}

	/**
	 * Only reaches the current loader. A loader built by a later load() keeps its own default
	 * listener, so call this after load().
	 */
	public synchronized void setListener(AdEventListener listener) {
		if (adMob != null) {
			adMob.setListener(listener);
		}
	}

	public synchronized boolean isReady() {
		return adMob != null?adMob.isLoaded():false;

	}

	public interface AdEventListener {
		void onShown();

		void onFinished(boolean clickOff);

		void onClosed();
	}

}
