package welrenex;

/**
 * Calls the session's onNoAd when active delivery found no ad.
 */
final class NoAdLoadedTask implements Runnable {

    private AdCacheListener handler;

    NoAdLoadedTask(AdCacheListener handler) {
        this.handler = handler;
    }

    @Override
    public final void run() {
        handler.session.onNoAd();
    }

}
