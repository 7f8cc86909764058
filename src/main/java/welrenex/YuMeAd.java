/*
 * Ad instance returned by YuMeAdSource.loadAd, holding the load time, the presenting view, the
 * impression mapper and the config params. The callback from getLoadedParams ignores start and
 * error events; on completion it passes the event to the mapper, which in YuMeAdSource schedules
 * showing the SDK ad.
 */
package welrenex;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YuMeAd  implements AdInstance{ 
    private static final Logger LOG = LoggerFactory.getLogger(YuMeAd.class);
	private final AdEventCallback listener;
	private final ObservableConfig propertyStates;
	private final AdSource adView;
	private final long loadTime;
	private final Mapper<Void, AdEvent> impressionCallback;
	private final Map<String, String> flags;

	public YuMeAd(long loadTime, Mapper<Void, AdEvent> impressionCallback, AdSource adView, Map<String, String> flags, AdEventCallback listener) {
		this.listener = listener;
		// Both maps are separate copies of the caller's flags, so later changes to the argument do
		// not reach this ad.
		this.propertyStates = new ObservableConfig(new HashMap<>(flags)) ;
		this.adView=adView;
		this.loadTime = loadTime;
		this.impressionCallback = impressionCallback;
		this.flags=new HashMap<>(flags);
	}
	
	@Override
	public AdEventCallback getListener() {
		return listener;
	}

	@Override
	public CallbackHolder getLoadedParams() {
		return new CallbackHolder(loadTime, new EventCallback() {

			@Override
			public void onStart(AdEvent event) {
			}

			@Override
			public void onComplete(AdEvent event) {
				LOG.debug("post impresssion");
				impressionCallback.apply(event);
			}

			@Override
			public void onError(AdEvent event) {
			}
		});
	}

	@Override
	public boolean expires() {
		// Only the presence of NOT_EXPIRING_AD counts; even the value "false" makes the ad
		// non-expiring.
		return !flags.containsKey("NOT_EXPIRING_AD");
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
