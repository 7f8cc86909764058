/*
 * Ad result returned by VungleAdLoader once the holder reports loaded. It keeps the timestamp,
 * presenter, copied parameters, callbacks and the controller. attachActivity runs the loader's
 * callback, which plays the ad. An error event from getLoadedParams clears the controller and
 * drops this object's reference to it.
 */
package welrenex;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VungleLoadedAd implements OpaqueRefreshedAd {
	private final ObservableConfig propertyStates;
	private final Mapper<Void, AdEvent> impressionCallback;
	private final long timestamp;
	private final AdSource adView;
	private final Map<String, String> params;
	private final AdEventCallback listener;
	private final Mapper<Void, Activity> activityCallback;
	private static final Logger logger = LoggerFactory.getLogger(VungleLoadedAd.class);

	private VungleAdController controller;
	
	public VungleLoadedAd(long timestamp, Mapper<Void, AdEvent> impressionCallback, AdSource adView,
			Map<String, String> properties, AdEventCallback listener, Mapper<Void, Activity> activityCallback, VungleAdController controller) {
		this.controller = controller;
		this.activityCallback = activityCallback;
		this.listener = listener;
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
		return new CallbackHolder(timestamp, new EventCallback() {

			@Override
			public void onStart(AdEvent trackingEvent) {
			}

			@Override
			public void onError(AdEvent trackingEvent) {
				// After this, getController returns null, but attachActivity still reaches the
				// controller through the callback built in VungleAdLoader, which holds its own
				// reference.
				controller.clear();
				controller = null;
			}

			@Override
			public void onComplete(AdEvent trackingEvent) {
				logger.debug("post impresssion");
				VungleLoadedAd.this.impressionCallback.apply(trackingEvent);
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

	public VungleAdController getController() {
		return this.controller;
	}

}
