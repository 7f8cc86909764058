/*
 * Ad instance that keeps its constructor arguments by reference and passes null to its
 * AdContainer's onActivity on an error event; start and completion events do nothing.
 */
package welrenex;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloseAwareAd implements AdInstance {

	private static final Logger log = LoggerFactory
			.getLogger(CloseAwareAd.class);
	private long expiryTime;
	private Map<String, String> properties;
	private AdSource adView;
	private ObservableConfig propertyStates;
	private AdContainer adHolder;
	private AdEventCallback listener;

	public CloseAwareAd(long expiryTime, Map<String, String> properties, AdSource adView,
			ObservableConfig propertyStates, AdContainer adHolder, AdEventCallback listener) {
		this.expiryTime = expiryTime;
		this.properties = properties;
		this.adView = adView;
		this.propertyStates = propertyStates;
		this.adHolder = adHolder;
		this.listener = listener;
	}

	public AdEventCallback getListener() {
		return listener;
	}

	@Override
	public CallbackHolder getLoadedParams() {
		// The expiry time given to the constructor goes into the CallbackHolder unchanged.
		return new CallbackHolder(expiryTime, new EventCallback() {

			@Override
			public void onStart(AdEvent event) {

			}

			@Override
			public void onComplete(AdEvent event) {

			}

			@Override
			public void onError(AdEvent event) {
				adHolder.onActivity(null);
			}
		});
	}

	@Override
	public boolean expires() {
		// Expiring is the default. Only the presence of the NOT_EXPIRING_AD key counts, so even a
		// value of "false" makes the ad non-expiring.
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

	public AdContainer getAdHolder() {
		return adHolder;
	}

}
