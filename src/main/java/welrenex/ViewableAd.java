/*
 * Loaded ad that HighlanderProvider returns. It holds its load time, its view source, the promo
 * params and an observable property map that listeners write flags into. getLoadedParams pairs the
 * load time with an impression listener, and the listener field starts as a no-op until the loaded
 * ad supplies a real one.
 */
package welrenex;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ViewableAd implements AdInstance {
    final Mapper<Void, AdEvent> impressionCallback;
    private final AdSource adView;

    private final long loadTime;

    static final Logger logger = LoggerFactory.getLogger(ViewableAd.class);
    private final Map<String, String> params;

    @Override
    public ObservableConfig getPropertyStates() {
        return propertyStates;
    }


    public ViewableAd(long loadTime, Mapper<Void, AdEvent> impressionCallback,
                      AdSource adView, Map<String, String> promos) {
        // Two separate copies of the promos: the property states change as events arrive, while
        // params keeps the original values that expires reads.
        this.propertyStates = new ObservableConfig(new HashMap<String, String>(
                promos));

        this.adView = adView;

        this.loadTime = loadTime;
        this.impressionCallback = impressionCallback;
        this.params = new HashMap<String, String>(promos);
    }

    @Override
    public CallbackHolder getLoadedParams() {
        // A new impression listener is created on each call.
        return new CallbackHolder(this.loadTime, new ViewableAdImpressionListener(
                this));
    }

    private final ObservableConfig propertyStates;
    /**
     * Package-visible so ViewableAdImpressionListener can call it directly.
     */
    AdEventCallback listener = new NoOpAdListener(this);

    public void setListener(AdEventCallback listener) {
        this.listener = listener;
    }

    @Override
    public AdEventCallback getListener() {
        return listener;
    }

    @Override
    public AdSource adView() {
        return adView;
    }

    @Override
    public boolean expires() {
        // Example: NOT_EXPIRING_AD with any value, even "false", makes this return false.
        return !params.containsKey("NOT_EXPIRING_AD");
    }

}
