package welrenex;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ad result backed by an AdMobController, which closing the ad disposes.
 */
public class DefaultAd implements AdResult {

	private static final Logger log = LoggerFactory.getLogger(DefaultAd.class);
	private AdMobController holder;
	private final long ttl;
	private final Callback<Void, AdEvent> impressionCallback;
	private final AdListener2 listener;
	private final PropertyStates propertyStates;
	private final Map<String, String> properties;
	private final Callback<Void, Activity> activityCallback;
	private final AdView2 adView;

	public DefaultAd(long ttl2, Callback<Void, AdEvent> anObject,
			AdView2 shownAd, Map<String, String> properties,
			AdListener2 listener, Callback<Void, Activity> activityCallback,
			AdMobController holder) {
		this.holder = holder;
		this.activityCallback = activityCallback;
		this.listener = listener;
		// Both maps are copies, so later changes to the caller's map affect neither expiry nor
		// property states.
		this.propertyStates = new PropertyStates(new HashMap<String, String>(
				properties));
		this.adView = shownAd;
		this.ttl = ttl2;
		this.impressionCallback = anObject;
		this.properties = new HashMap<String, String>(properties);
	}

	@Override
	public AdListener2 getListener() {
		return listener;
	}

	@Override
	public LoadedParams getLoadedParams() {
		return new LoadedParams(ttl, new ImpressionListener() {

			@Override
			public void onShow(AdEvent event) {

			}

			@Override
			public void onImpression(AdEvent event) {
				log.debug("post impresssion");
				impressionCallback.call(event);
			}

			@Override
			public void onClose(AdEvent event) {
				// Closing disposes the controller, which destroys a rewarded video and drops its
				// loader.
				holder.dispose();
			}
		});
	}

	@Override
	public boolean expires() {
		// Ads expire unless the NOT_EXPIRING_AD key is present; its value is ignored.
		return !properties.containsKey("NOT_EXPIRING_AD");
	}

	@Override
	public AdView2 adView() {
		return adView;
	}

	@Override
	public PropertyStates getPropertyStates() {
		return propertyStates;
	}

	public void notifyActivity(Activity current) {

		// Hands the current activity, possibly null, to the callback given at construction.
		activityCallback.call(current);
	}

	public AdMobController getHolder() {
		return holder;
	}

}
