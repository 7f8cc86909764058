/*
 * Ad instance that passes null to its ActivityHandler on an error event and only writes a debug
 * line to the Android log on completion. It expires unless the NOT_EXPIRING_AD key is present.
 */
package welrenex;

import android.util.Log;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleAd implements AdInstance{

	private static final Logger log = LoggerFactory
			.getLogger(SimpleAd.class);
	private long expiryTime;
	private Map<String, String> properties;
	private AdSource adView;
	private ObservableConfig propertyStates;
	private ActivityHandler activityHandler;
	private AdEventCallback listener;
	@Override
	public AdEventCallback getListener() {
		return listener;
	}

	@Override
	public CallbackHolder getLoadedParams() {
		return new CallbackHolder(expiryTime, new EventCallback() {

			@Override
			public void onStart(AdEvent event) {

			}

			@Override
			public void onComplete(AdEvent event) {
				Log.d("JDOE", "post impression");
			}

			@Override
			public void onError(AdEvent event) {
				activityHandler.onActivity(null);
			}
		});
	}

	@Override
	public boolean expires() {
		// Key presence alone decides: any value, even an empty one, marks the ad non-expiring.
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

}
