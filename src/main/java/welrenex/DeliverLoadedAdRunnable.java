/*
 * Hands a loaded ad to the session's onAdLoaded when run. The engine constructor argument is not
 * stored, so only the session and the ad are kept.
 */
package welrenex;

import com.welrenex.postitial.AdEngine;
import com.welrenex.postitial.loader.LoadedAd;

public final class DeliverLoadedAdRunnable implements Runnable {
    private AdSession session;
    private LoadedAd ad;

    public DeliverLoadedAdRunnable(AdEngine engine, AdSession session, LoadedAd ad) {
        this.session = session;
        this.ad = ad;
    }

    @Override
    public final void run() {

        session.onAdLoaded(ad);
    }
}
