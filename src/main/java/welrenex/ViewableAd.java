package welrenex;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The result returned by HighlanderProvider. Property states and params each hold their own copy
 * of promos, so setting a state never changes what expires() reads.
 */
public class ViewableAd implements AdResult {
    final Callback<Void, AdEvent> impressionCallback;
    private final AdView2 adView;

    private final long loadTime;

    static final Logger logger = LoggerFactory.getLogger(ViewableAd.class);
    private final Map<String, String> params;

    @Override
    public PropertyStates getPropertyStates() {
        return propertyStates;
    }


    public ViewableAd(long loadTime, Callback<Void, AdEvent> impressionCallback,
                      AdView2 adView, Map<String, String> promos) {
        this.propertyStates = new PropertyStates(new HashMap<String, String>(
                promos));

        this.adView = adView;

        this.loadTime = loadTime;
        this.impressionCallback = impressionCallback;
        this.params = new HashMap<String, String>(promos);
    }

    @Override
    public LoadedParams getLoadedParams() {
        LoadedParams lp = new LoadedParams(this.loadTime, new ViewableAdImpressionListener(
                this));
        return lp;
    }

    private final PropertyStates propertyStates;
    /**
     * A no-op listener until VideoEventListener.onAdLoaded replaces it.
     */
    AdListener2 listener = new NoOpAdListener(this);

    public void setListener(AdListener2 listener) {
        this.listener = listener;
    }

    @Override
    public AdListener2 getListener() {
        return listener;
    }

    @Override
    public AdView2 adView() {
        return adView;
    }

    @Override
    public boolean expires() {
        // Only the presence of NOT_EXPIRING_AD matters. Its value is ignored.
        return !params.containsKey("NOT_EXPIRING_AD");
    }

}
