package welrenex;

/**
 * Passes the skipped result to the session's onAdSkipped.
 */
final class AdFailedTask implements Runnable {

    private AdCacheListener handler;
    private AdLoadResult ad;

    AdFailedTask(AdCacheListener handler, AdLoadResult ad) {
        this.handler = handler;
        this.ad = ad;
    }

    @Override
    public final void run() {
        handler.session.onAdSkipped(ad);
    }

}
