package welrenex;

import com.welrenex.postitial.AdEngine;

/**
 * Calls the session's onNoAd when run. The engine argument is unused.
 */
public final class CancelAdRunnable implements Runnable {
    private AdSession loader;

    public CancelAdRunnable(AdEngine engine, AdSession loader) {
        this.loader = loader;
    }

    @Override
    public final void run() {

        loader.onNoAd();
    }
}
