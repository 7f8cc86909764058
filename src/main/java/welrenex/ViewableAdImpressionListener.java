/*
 * Event callback built by getLoadedParams. Completion passes the event to the ad's impression
 * mapper, while an error marks ON_DISMISSED and tells the ad's current listener it was dismissed.
 * Start events are ignored.
 */
package welrenex;

final class ViewableAdImpressionListener implements EventCallback {

    private ViewableAd ad;

    ViewableAdImpressionListener(ViewableAd ad) {
        this.ad = ad;

    }

    @Override
    public final void onStart(AdEvent startup) {
    }


    @Override
    public final void onComplete(AdEvent completion) {
        ViewableAd.logger.debug("post impresssion");

        ad.impressionCallback.apply(completion);
    }

    @Override
    public final void onError(AdEvent value) {
        ad.getPropertyStates().putValue("ON_DISMISSED", "true");
        // The listener is read at call time, so one set later by setListener is the one notified.
        ad.listener.onDismissed();
    }

}
