/*
 * Hands a loaded ad to the session's onAdLoaded on whichever executor runs it.
 */
package welrenex;

import com.welrenex.postitial.loader.LoadedAd;

final class AdReadyTask implements Runnable {

    private AdCacheListener handler;
    private LoadedAd ad;

    AdReadyTask(AdCacheListener handler, LoadedAd ad) {
        this.handler = handler;
        this.ad = ad;
    }

    @Override
    public final void run() {
        handler.session.onAdLoaded(ad);
    }

}
