/*
 * Implements AdSession with fixed answers. The constructor keeps none of its arguments, most
 * callbacks and setters do nothing, and getters return an empty source id or null. The event is
 * always INTERSTITIAL. Only the skipped and no-ad callbacks leave a trace, as debug log lines.
 */
package welrenex;

import android.content.Context;
import android.view.ViewGroup;

import com.welrenex.android.AdEventsListener;
import com.welrenex.android.nativeads.WelreNexNativeViewBinder;
import com.welrenex.postitial.loader.LoadedAd;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NativeAdImpl implements AdSession {

    private static final Logger logger = LoggerFactory.getLogger(NativeAdImpl.class);

    public NativeAdImpl(AdContext adContext, Context context, String placementId, AdEventsListener adEventsListener, Map<String, String> extras, WelreNexNativeViewBinder welreNexNativeViewBinder, Runnable run) {


    }

    @Override
    public void onAdLoaded(LoadedAd loadable) {

    }

    @Override
    public void dispose() {

    }

    @Override
    public String getSourceId() {
        return "";
    }

    @Override
    public String getAppId() {
        return null;
    }

    @Override
    public AdEvent getEvent() {
        return AdEvent.INTERSTITIAL;
    }

    @Override
    public void onAdSkipped(AdLoadResult ad) {
        logger.debug("ad was skipped");
    }

    @Override
    public void setAdLoader(SessionAdLoader loader) {

    }

    @Override
    public SessionAdLoader getAdLoader() {
        return null;
    }

    @Override
    public void onAdReady() {

    }

    @Override
    public void onNoAd() {
        logger.debug("coulnd't load ad");
    }

    @Override
    public Map<String, String> getParams() {
        return null;
    }

    /**
     * Leaves the given layout untouched.
     */
    public void bindToView(ViewGroup nativeAdLayout) {

    }
}
