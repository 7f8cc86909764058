package welrenex;

/**
 * Passes the skipped result to the session's setEventListener.
 */
final class AdFailedTask implements Runnable {

    private AdCacheListener handler;
    private Ad2 ad;

    AdFailedTask(AdCacheListener handler, Ad2 ad) {
        this.handler = handler;
        this.ad = ad;
    }

    @Override
    public final void run() {
        handler.session.setEventListener(ad);
    }

}
