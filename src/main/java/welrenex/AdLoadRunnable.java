package welrenex;

/**
 * Posted to the main thread by loadAd. A creation error is logged, not rethrown, so the ad simply
 * never gets a view.
 */
final class AdLoadRunnable implements Runnable {
    private AdEventCallback callback;
    private HighlanderAd ad;

    AdLoadRunnable(HighlanderProvider provider, HighlanderAd ad,
            AdEventCallback callback) {
        this.ad = ad;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            ad.create(callback);
        } catch (AdException e) {
            HighlanderProvider.logger.error("ERROR creating ad ", e);
        }
    }

}
