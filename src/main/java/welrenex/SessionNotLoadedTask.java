package welrenex;

/**
 * Calls the session's onNoAd when fallback finds no ad loaded.
 */
final class SessionNotLoadedTask implements Runnable {

    private AdCacheListener handler;

    SessionNotLoadedTask(AdCacheListener handler) {
        this.handler = handler;
    }

    @Override
    public final void run() {
        handler.session.onNoAd();
    }

}
