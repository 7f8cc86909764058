package welrenex;

import com.welrenex.postitial.AdEngine;

/**
 * Calls the session's onNoAd when run. The engine argument is unused.
 */
public final class CancelAdRunnable implements Runnable {
    private AdSession session;

    public CancelAdRunnable(AdEngine engine, AdSession session) {
        this.session = session;
    }

    @Override
    public final void run() {

        session.onNoAd();
    }
}
