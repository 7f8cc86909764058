package welrenex;

import com.welrenex.postitial.AdEngine;
import com.welrenex.postitial.loader.LoadedAd;

/**
 * Hands the loaded ad to the session on whichever thread runs it. The engine argument is unused.
 */
public final class DeliverLoadedAdRunnable implements Runnable {
    private AdSession loader;
    private LoadedAd ad;

    public DeliverLoadedAdRunnable(AdEngine engine, AdSession loader, LoadedAd ad) {
        this.loader = loader;
        this.ad = ad;
    }

    @Override
    public final void run() {

        loader.onAdLoaded(ad);
    }
}
