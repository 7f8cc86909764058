package welrenex;

/**
 * Starts the ad each time it is applied. The argument is ignored and it returns null.
 */
final class StartCallback implements Callback {
    private HighlanderAd ad;

    StartCallback(HighlanderProvider provider, HighlanderAd ad) {
        this.ad = ad;
    }

    @Override
    public final Object apply(Object arg0) {
        HighlanderProvider.logger.debug("onStart");
        ad.start();
        return null;
    }

}
