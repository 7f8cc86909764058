package welrenex;

import com.welrenex.postitial.AdEngine;

/**
 * Hands the skipped ad to the session when run. The engine argument is unused.
 */
public final class DeliverAdRunnable implements Runnable {
    private AdSession session;
    private AdLoadResult ad;

    public DeliverAdRunnable(AdEngine engine, AdSession session, AdLoadResult ad) {
        this.session = session;
        this.ad = ad;
    }

    @Override
    public final void run() {

        session.onAdSkipped(ad);
    }
}
