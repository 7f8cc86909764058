package welrenex;

import com.welrenex.postitial.AdEngine;

/**
 * Calls the session's onNoAd when run, like CancelAdRunnable. The engine argument is unused.
 */
public final class ReleaseAdRunnable implements Runnable {
    private AdSession loader;

    public ReleaseAdRunnable(AdEngine engine, AdSession loader) {
        this.loader = loader;
    }

    @Override
    public final void run() {
        loader.onNoAd();
    }
}
