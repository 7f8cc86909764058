/*
 * Holds a loaded interstitial until it is displayed. Besides the load time, presenter, listener
 * and a copy of the extras, it carries the interstitial wrapper and the callback that shows the
 * ad. The loader builds it once the ad is ready. Later the caller passes an activity to
 * attachActivity, which hands that activity to the start callback.
 */
package welrenex;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An interstitial result. attachActivity() only invokes the start callback, which does the actual display.
 */
public class ExpiringAdResult implements OpaqueRefreshedAd {

    private final InMobiInterstitialWrapper interstitial;
    private final Mapper<Void, Activity> startCallback;
    private final AdEventCallback listener;

    /**
     * Returns the wrapper captured when the result was built. The field is final, so it stays set
     * after the ad is shown through attachActivity.
     */
    public InMobiInterstitialWrapper getInterstitial() {
        return interstitial;
    }

    private final ObservableConfig propertyStates;
    private final AdSource adView;
    private final long timestamp;
    private final Mapper<Void, AdEvent> impressionCallback;
    private final Map<String, String> extras;
    private final static Logger log = LoggerFactory.getLogger(ExpiringAdResult.class);

    @Override
    public AdEventCallback getListener() {
        return listener;
    }

    @Override
    public CallbackHolder getLoadedParams() {
        // Only onComplete reaches impressionCallback; start and error events are ignored. Each
        // call builds a new CallbackHolder with the same timestamp.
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
        // Same rule as for banners: without a NOT_EXPIRING_AD key in the extras, the result
        // reports that it expires.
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

    public ExpiringAdResult(long timestamp, Mapper<Void, AdEvent> impressionCallback, AdSource adView, Map<String, String> extras, AdEventCallback listener, Mapper<Void, Activity> startCallback, InMobiInterstitialWrapper interstitial) {
        this.interstitial = interstitial;
        this.startCallback = startCallback;
        this.listener = listener;
        // Two separate copies of the extras are made, one for the property states and one read by
        // expires(). Later changes to the caller's map reach neither.
        propertyStates = new ObservableConfig(new HashMap<>(extras));
        this.adView = adView;
        this.timestamp = timestamp;
        this.impressionCallback = impressionCallback;
        this.extras = new HashMap<>(extras);
    }

    /**
     * Each call runs the start callback again. Any check on whether the ad can still be shown is
     * left to that callback.
     */
    public void attachActivity(Activity activity) {
        startCallback.apply(activity);
    }
}
