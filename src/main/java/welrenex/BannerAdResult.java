/*
 * Wraps a loaded banner as an AdInstance. It keeps the presenter view, the load time, the listener
 * and its own copy of the extras, and returns them through the interface getters. Whether it
 * expires and what its property states are both come from the extras given at construction.
 */
package welrenex;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BannerAdResult implements AdInstance {

    private final AdEventCallback listener;
    private final ObservableConfig propertyStates;
    private final AdSource adView;
    private final long timestamp;
    private final Mapper<Void, AdEvent> impressionCallback;
    private final Map<String, String> extras;
    private final static Logger log = LoggerFactory.getLogger(BannerAdResult.class);

    public BannerAdResult(long timestamp, Mapper<Void, AdEvent> impressionCallback, AdSource adView, Map<String, String> extras, AdEventCallback listener) {
        this.listener = listener;
        // The extras are copied twice, so expires() never reads the caller's map or the map handed
        // to ObservableConfig.
        propertyStates = new ObservableConfig(new HashMap<>(extras));
        this.adView = adView;
        this.timestamp = timestamp;
        this.impressionCallback = impressionCallback;
        this.extras = new HashMap<>(extras);
    }

    @Override
    public AdEventCallback getListener() {
        return listener;
    }

    @Override
    public CallbackHolder getLoadedParams() {
        // Each call returns a new holder stamped with the load time. Only onComplete forwards to
        // impressionCallback; start and error events do nothing.
        return new CallbackHolder(timestamp, new EventCallback() {
            @Override
            public void onStart(AdEvent adEvent) {

            }

            @Override
            public void onComplete(AdEvent adEvent) {
                log.debug("post impresssion");
                impressionCallback.apply(adEvent);
            }

            @Override
            public void onError(AdEvent adEvent) {

            }
        });
    }

    @Override
    public boolean expires() {
        // Ads expire by default. Only an extras entry with the key NOT_EXPIRING_AD, whatever its
        // value, marks one as non-expiring.
        return !extras.containsKey("NOT_EXPIRING_AD");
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
