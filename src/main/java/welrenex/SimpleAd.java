package welrenex;

import android.util.Log;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleAd implements AdResult{

	private static final Logger log = LoggerFactory
			.getLogger(SimpleAd.class);
	private long expiryTime;
	private Map<String, String> properties;
	private AdView2 adView;
	private PropertyStates propertyStates;
	private ActivityHandler activityHandler;
	private AdListener2 listener;
	@Override
	public AdListener2 getListener() {
		return listener;
	}

	@Override
	public LoadedParams getLoadedParams() {
		// Impressions are only logged; closing is the one event with an effect.
		return new LoadedParams(expiryTime, new ImpressionListener() {

			@Override
			public void onShow(AdEvent event) {

			}

			@Override
			public void onImpression(AdEvent event) {
				Log.d("JDOE", "post impression");
			}

			@Override
			public void onClose(AdEvent event) {
				// Closing passes a null activity to the handler, so it should let go of the
				// activity.
				activityHandler.onActivity(null);
			}
		});
	}

	@Override
	public boolean expires() {
		// Expires unless the NOT_EXPIRING_AD key is present; its value is ignored.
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

}
