package welrenex;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An interstitial result. show() only invokes the start callback, which does the actual display.
 */
public class ExpiringAdResult implements AdResult {

    private final InMobiInterstitialWrapper interstitialHolder;
    private final Callback<Void, Activity> startCallback;
    private final AdListener2 listener;

    public InMobiInterstitialWrapper getInterstitialHolder() {
        return interstitialHolder;
    }

    private final PropertyStates propertyStates;
    private final AdView2 adView;
    private final long timestamp;
    private final Callback<Void, AdEvent> impressionCallback;
    private final Map<String, String> extras;
    private final static Logger log = LoggerFactory.getLogger(ExpiringAdResult.class);

    @Override
    public AdListener2 getListener() {
        return listener;
    }

    @Override
    public LoadedParams getLoadedParams() {
        // Only onComplete reaches impressionCallback; start and error events are ignored. Each
        // call builds a new LoadedParams with the same timestamp.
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
        // The key's presence alone marks the ad as non-expiring; its value is ignored.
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

    public ExpiringAdResult(long timestamp, Callback<Void, AdEvent> impressionCallback, AdView2 adView, Map<String, String> extras, AdListener2 listener, Callback<Void, Activity> startCallback, InMobiInterstitialWrapper interstitialHolder) {
        this.interstitialHolder = interstitialHolder;
        this.startCallback = startCallback;
        this.listener = listener;
        // Both fields get their own copy, so later changes to the caller's map affect neither.
        propertyStates = new PropertyStates(new HashMap<>(extras));
        this.adView = adView;
        this.timestamp = timestamp;
        this.impressionCallback = impressionCallback;
        this.extras = new HashMap<>(extras);
    }

    public void show(Activity activity) {
        startCallback.call(activity);
    }
}
