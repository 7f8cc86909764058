package welrenex;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Same expiry and impression rules as ExpiringAdResult, but with no show step.
 */
public class BannerAdResult implements AdResult {

    private final AdListener2 listener;
    private final PropertyStates propertyStates;
    private final AdView2 adView;
    private final long timestamp;
    private final Callback<Void, AdEvent> impressionCallback;
    private final Map<String, String> extras;
    private final static Logger log = LoggerFactory.getLogger(BannerAdResult.class);

    public BannerAdResult(long timestamp, Callback<Void, AdEvent> impressionCallback, AdView2 adView, Map<String, String> extras, AdListener2 listener) {
        this.listener = listener;
        // Both fields get their own copy of extras, independent of the caller's map.
        propertyStates = new PropertyStates(new HashMap<>(extras));
        this.adView = adView;
        this.timestamp = timestamp;
        this.impressionCallback = impressionCallback;
        this.extras = new HashMap<>(extras);
    }

    @Override
    public AdListener2 getListener() {
        return listener;
    }

    @Override
    public LoadedParams getLoadedParams() {
        // Only completion events are forwarded to impressionCallback.
        return new LoadedParams(timestamp, new ImpressionListener() {
            @Override
            public void onStart(AdEvent adEvent) {

            }

            @Override
            public void onComplete(AdEvent adEvent) {
                log.debug("post impresssion");
                impressionCallback.call(adEvent);
            }

            @Override
            public void onError(AdEvent adEvent) {

            }
        });
    }

    @Override
    public boolean expires() {
        // Presence of the key alone makes the ad non-expiring.
        return !extras.containsKey("NOT_EXPIRING_AD");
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
