/*
 * Carries one interstitial request through the ad engine. It reports its app id, a fixed source
 * id, the INTERSTITIAL event and its targeting, and keeps the loader assigned to it. Load outcomes
 * become listener calls and hand-offs to the presenting activity: ready calls adLoaded, while
 * no-ad and skipped both call adFailedToLoad and then pass null to the presenter. The presenter is
 * set separately and cleared by dispose, so an outcome that arrives with no presenter is dropped,
 * and it is logged only when a real ad is lost.
 */
package welrenex;

import android.content.Context;

import com.welrenex.activities.InterstitialActivity;
import com.welrenex.android.AdEventsListener;
import com.welrenex.postitial.loader.LoadedAd;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One interstitial request of a host app: its ad unit, targeting and listener, the loader that
 * AdEngine gives it, and the activity that presents its ad.
 */
public class InterstitialRequest implements AdSession {

	private static final Logger logger = LoggerFactory.getLogger(InterstitialRequest.class);

	private final AdContext adContext;
	private final String adUnitId;
	private final AdEventsListener listener;
	private final HashMap<String, String> targeting;
	/**
	 * Volatile, so a loader set on one thread is seen by getAdLoader on another.
	 */
	private volatile SessionAdLoader loader;
	/**
	 * Volatile because dispose and onAdLoaded can touch it from different threads.
	 */
	private volatile InterstitialActivity presenter;

	public InterstitialRequest(AdContext adContext, Context context, String adUnitId, AdEventsListener listener,
			HashMap<String, String> targeting) {
		this.adContext = adContext;
		this.adUnitId = adUnitId;
		this.listener = listener;
		// A null map becomes an empty one, so getParams never returns null. A given map is kept as
		// is, not copied, so later changes by the caller show through.
		this.targeting = targeting == null ? new HashMap<String, String>() : targeting;
	}

	public AdContext getAdContext() {
		return adContext;
	}

	/**
	 * The host's listener (called on the main thread, once per event).
	 */
	public AdEventsListener getListener() {
		return listener;
	}

	/**
	 * The activity that shows the ad once AdEngine hands it over (onAdLoaded).
	 */
	public void setPresenter(InterstitialActivity presenter) {
		this.presenter = presenter;
	}

	/**
	 * The ad unit id: the app the ad client works for.
	 */
	@Override
	public String getAppId() {
		return adUnitId;
	}

	/**
	 * The ad server the client talks to: the default one.
	 */
	@Override
	public String getSourceId() {
		// Always the same text, whatever ad unit this is.
		return "undefined";
	}

	@Override
	public AdEvent getEvent() {
		return AdEvent.INTERSTITIAL;
	}

	@Override
	public Map<String, String> getParams() {
		return targeting;
	}

	@Override
	public SessionAdLoader getAdLoader() {
		return loader;
	}

	@Override
	public void setAdLoader(SessionAdLoader loader) {
		this.loader = loader;
	}

	/**
	 * An ad is loaded and ready to present.
	 */
	@Override
	public void onAdReady() {
		listener.adLoaded();
	}

	/**
	 * No ad came: nothing could load, the load was throttled, cancelled or dropped. A presenting
	 * activity closes.
	 */
	@Override
	public void onNoAd() {
		logger.debug("no ad for " + adUnitId);
		listener.adFailedToLoad();
		// The listener hears of the failure first, and only then does the presenter get null.
		onAdLoaded(null);
	}

	/**
	 * The chance check skipped the load. A presenting activity closes.
	 */
	@Override
	public void onAdSkipped(AdLoadResult skipped) {
		logger.debug("ad skipped for " + adUnitId);
		listener.adFailedToLoad();
		onAdLoaded(null);
	}

	/**
	 * Hands the ad (null: none) to the presenting activity.
	 */
	@Override
	public void onAdLoaded(LoadedAd loadedAd) {
		// The volatile field is read once into a local, so the null check and the show call use
		// the same activity even if dispose runs in between.
		InterstitialActivity activity = presenter;
		if (activity != null) {
			activity.show(loadedAd);
		} else if (loadedAd != null) {
			logger.error("no activity to present " + loadedAd);
		}
	}

	/**
	 * Lets go of the presenting activity.
	 */
	@Override
	public void dispose() {
		// After this, outcomes are no longer shown, and a real ad that arrives is only logged.
		presenter = null;
	}
}
