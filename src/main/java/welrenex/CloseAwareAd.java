package welrenex;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloseAwareAd implements AdResult {

	private static final Logger log = LoggerFactory
			.getLogger(CloseAwareAd.class);
	private long expiryTime;
	private Map<String, String> properties;
	private AdView2 adView;
	private PropertyStates propertyStates;
	private AdContainer adHolder;
	private AdListener2 listener;

	public AdListener2 getListener() {
		return listener;
	}

	@Override
	public LoadedParams getLoadedParams() {
		// Only closing has an effect; showing and impressions are ignored.
		return new LoadedParams(expiryTime, new ImpressionListener() {

			@Override
			public void onShow(AdEvent event) {

			}

			@Override
			public void onImpression(AdEvent event) {

			}

			@Override
			public void onClose(AdEvent event) {
				// Closing passes a null activity to the holder, so it should drop any activity it
				// holds.
				adHolder.onActivity(null);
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

	public AdContainer getAdHolder() {
		return adHolder;
	}

}
