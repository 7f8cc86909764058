package welrenex;

import com.welrenex.postitial.AdEngine;

/**
 * Hands the skipped ad to the session when run. The engine argument is unused.
 */
public final class DeliverAdRunnable implements Runnable {
    private AdSession loader;
    private AdLoadResult ad;

    public DeliverAdRunnable(AdEngine engine, AdSession loader, AdLoadResult ad) {
        this.loader = loader;
        this.ad = ad;
    }

    @Override
    public final void run() {

        loader.onAdSkipped(ad);
    }
}
