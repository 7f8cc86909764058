package welrenex;

import com.welrenex.postitial.AdEngine;

/**
 * Pauses the session when run. The engine argument is unused.
 */
public final class CancelAdRunnable implements Runnable {
    private AdSession loader;

    public CancelAdRunnable(AdEngine engine, AdSession loader) {
        this.loader = loader;
    }

    @Override
    public final void run() {

        loader.pause();
    }
}
