/*
 * Ad result returned by TapjoyAdLoader once content is ready. It keeps the load timestamp, the
 * presenter, two copies of the server parameters and the callbacks built by the loader.
 * attachActivity passes the activity to the loader's callback, which shows the connector's
 * content. getLoadedParams wraps the timestamp with an event callback that forwards completion to
 * the impression callback.
 */
package welrenex;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TapjoyLoadedAd implements OpaqueRefreshedAd {
	private final ObservableConfig propertyStates;
	private final Mapper<Void, AdEvent> impressionCallback;
	private final long timestamp;
	private final AdSource adView;
	private final Map<String, String> params;
	private final AdEventCallback listener;
	private final Mapper<Void, Activity> activityCallback;
	private static final Logger logger = LoggerFactory.getLogger(TapjoyLoadedAd.class);

	private TapjoyConnector connector;
	
	public TapjoyLoadedAd(long timestamp, Mapper<Void, AdEvent> impressionCallback, AdSource adView,
			Map<String, String> properties, AdEventCallback listener, Mapper<Void, Activity> activityCallback, TapjoyConnector connector) {
		this.connector = connector;
		this.activityCallback = activityCallback;
		this.listener = listener;
		// Both the observable state and params receive their own copies, so later changes to the
		// caller's map reach neither.
		this.propertyStates = new ObservableConfig(new HashMap<String, String>(properties));
		this.adView = adView;
		this.timestamp = timestamp;
		this.impressionCallback = impressionCallback;
		this.params = new HashMap<String, String>(properties);
	}

	@Override
	public AdEventCallback getListener() {
		return listener;
	}

	@Override
	public CallbackHolder getLoadedParams() {
		// A new holder is built on each call; only completion events are forwarded, and start and
		// error are ignored.
		return new CallbackHolder(timestamp, new EventCallback() {

			@Override
			public void onStart(AdEvent trackingEvent) {
			}

			@Override
			public void onError(AdEvent trackingEvent) {
			}

			@Override
			public void onComplete(AdEvent trackingEvent) {
				logger.debug("post impresssion");
				TapjoyLoadedAd.this.impressionCallback.apply(trackingEvent);
			}
		});
	}

	@Override
	public boolean expires() {
		// The key's presence alone counts, so even a value of "false" makes the ad non-expiring.
		return !params.containsKey("NOT_EXPIRING_AD");
	}

	@Override
	public AdSource adView() {
		return adView;
	}

	@Override
	public ObservableConfig getPropertyStates() {
		return propertyStates;
	}

	public void attachActivity(Activity activity) {
		activityCallback.apply(activity);
	}

	public TapjoyConnector getConnector() {
		return this.connector;
	}

}
