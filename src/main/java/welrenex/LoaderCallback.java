/*
 * On completion, schedules ConsumeRunnable on AdEngine.callbackThreads when the session's loader
 * holds a loaded ad, and ReloadRunnable otherwise. Nothing is scheduled when the session has no
 * loader.
 */
package welrenex;

import com.welrenex.postitial.AdEngine;

public final class LoaderCallback implements AttemptCallback {
    /**
     * Same object as weakSession, typed as AdSession for the runnables that read it.
     */
    final AdSession session;
    private WeakAdSession weakSession;

    public LoaderCallback(AdEngine host, WeakAdSession session) {
        weakSession = session;
        this.session = weakSession;
    }

    @Override
    public final void onComplete() {
        AdEngine.getLogger().debug("holding a reference " + weakSession.toString());

        SessionAdLoader adLoader = session.getAdLoader();
        if (adLoader != null) {
            if (adLoader.hasLoadedAd()) {

                AdEngine.callbackThreads.execute(new ConsumeRunnable(this));
            } else {

                AdEngine.callbackThreads.execute(new ReloadRunnable(this));
            }
        }

    }

}
