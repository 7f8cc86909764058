/*
 * Ad instance tied to an AdMobController. Completion events go to the impression callback, error
 * events dispose the controller, and attachActivity hands an activity to the activity callback.
 */
package welrenex;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultAd implements OpaqueRefreshedAd {

	private static final Logger log = LoggerFactory.getLogger(DefaultAd.class);
	private AdMobController controller;
	private final long timestamp;
	private final Mapper<Void, AdEvent> impressionCallback;
	private final AdEventCallback listener;
	private final ObservableConfig propertyStates;
	private final Map<String, String> properties;
	private final Mapper<Void, Activity> activityCallback;
	private final AdSource adView;

	public DefaultAd(long timestamp, Mapper<Void, AdEvent> impressionCallback,
			AdSource adView, Map<String, String> properties,
			AdEventCallback listener, Mapper<Void, Activity> activityCallback,
			AdMobController controller) {
		this.controller = controller;
		this.activityCallback = activityCallback;
		this.listener = listener;
		// Two separate copies of the caller's map are made: one wrapped for property states and
		// one read by expires(). Edits to the caller's map or to the observable copy therefore do
		// not change expiry.
		this.propertyStates = new ObservableConfig(new HashMap<String, String>(
				properties));
		this.adView = adView;
		this.timestamp = timestamp;
		this.impressionCallback = impressionCallback;
		this.properties = new HashMap<String, String>(properties);
	}

	@Override
	public AdEventCallback getListener() {
		return listener;
	}

	@Override
	public CallbackHolder getLoadedParams() {
		return new CallbackHolder(timestamp, new EventCallback() {

			@Override
			public void onStart(AdEvent event) {

			}

			@Override
			public void onComplete(AdEvent event) {
				log.debug("post impresssion");
				// Completion is what counts as an impression here, and the event is forwarded as
				// is.
				impressionCallback.apply(event);
			}

			@Override
			public void onError(AdEvent event) {
				// An error disposes the controller's loader, so a later load() on the controller
				// builds a new one.
				controller.dispose();
			}
		});
	}

	@Override
	public boolean expires() {
		return !properties.containsKey("NOT_EXPIRING_AD");
	}

	@Override
	public AdSource adView() {
		return adView;
	}

	@Override
	public ObservableConfig getPropertyStates() {
		return propertyStates;
	}

	public void attachActivity(Activity current) {

		activityCallback.apply(current);
	}

	public AdMobController getController() {
		return controller;
	}

}
