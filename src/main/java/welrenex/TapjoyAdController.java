/*
 * Holds the settings for one Tapjoy placement and owns at most one TapjoyConnector at a time. The
 * connector is connected as soon as both a connector and an Activity exist, whichever comes
 * second. createConnector, destroyConnector, setActivity and isContentReady synchronize on the
 * instance, but hasFailed reads the connector field without the lock.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TapjoyAdController {
	
	private final static Logger logger = LoggerFactory.getLogger(TapjoyAdController.class);

	public TapjoyConnector connector;
	
	public boolean hasFailed() {
		// Returns false while no connector exists, so a poller sees neither failure nor readiness
		// until createConnector has run.
		return connector != null ? connector.isConnectFailed() : false;
	}
	
	public TapjoyConnector getConnector() {
		return connector;
	}

	private final boolean loggingEnabled;
	private final Context context;
	private final boolean rewardable;
	private final String sdkKey;
	private final String placementName;
	private final boolean forceFailure;
    private final Map<String, String> params;
	private Activity activity;
	
	public TapjoyAdController(Context context, String sdkKey, String placementName, boolean rewardable, 
			Map<String, String> params, boolean forceFailure, boolean loggingEnabled) {
		this.loggingEnabled = loggingEnabled;
		this.context = context;
		this.rewardable = rewardable;
		this.placementName = placementName;
		this.sdkKey = sdkKey;
		this.params = params;
		this.forceFailure = forceFailure;
	}

	/**
	 * Does nothing if a connector already exists, so callers wanting a fresh connection call
	 * destroyConnector first. The constructor settings are passed unchanged to every connector
	 * built here.
	 */
	public synchronized void createConnector() {
		if (this.connector == null) {
			connector = new TapjoyConnector(context, sdkKey, placementName, rewardable, params, forceFailure, loggingEnabled);
			if (activity != null) {
				connector.connect(activity);
			}
		}
	}
	
	/**
	 * Only drops the reference; no method is called on the old connector.
	 */
	public synchronized void destroyConnector() {
		if (this.connector != null) {
			this.connector = null;
		}
	}

	/**
	 * The activity is remembered so a later createConnector can connect with it.
	 * TapjoyConnector.connect ignores repeat requests, so calling this again reaches the SDK at
	 * most once per connector.
	 */
	public synchronized void setActivity(Activity activity) {
		this.activity  = activity;
		if(connector != null){
			connector.connect(activity);
		}
	}
	
	public synchronized boolean isContentReady() {
		return connector != null ? connector.isContentReady() : false;
	}
	
	/**
	 * In the connector's callbacks notRewarded is true when the ad ended without a reward and
	 * false when a reward was granted.
	 */
	public static interface TapjoyAdListener {
		public void onAdStarted();
		public void onAdCompleted(boolean notRewarded);
		public void onAdDismissed();
	}
}
