package welrenex;

import com.welrenex.postitial.AdEngine;

/**
 * Calls the session's onNoAd when run, like CancelAdRunnable. The engine argument is unused.
 */
public final class ReleaseAdRunnable implements Runnable {
    private AdSession session;

    public ReleaseAdRunnable(AdEngine engine, AdSession session) {
        this.session = session;
    }

    @Override
    public final void run() {
        session.onNoAd();
    }
}
