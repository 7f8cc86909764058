/*
 * Interstitial request marked REWARDED; a reward notice tells a RewardedAdRequestListener to
 * reward the user and then completes the ad.
 */
package com.renriria.sdk;

import android.webkit.WebView;

public class RewardedAdRequest extends InterstitialAdRequest {
    RewardedAdRequest(WebView webView, String adUnitId, RewardedAdRequestListener adRequestListener) {
        super(webView, adUnitId, adRequestListener);
        adType = AdType.REWARDED;
    }

    void onRewardNotified() {
        AdZoneLogger.sharedLogger().debug("RewardedAdRequest", "Reward notified from creative, notifying Publisher ..");
        if (adRequestListener != null && adRequestListener instanceof RewardedAdRequestListener) {
            ((RewardedAdRequestListener) adRequestListener).shouldRewardUser();
        }
        // Completion runs whether or not a rewarded listener was there to be told.
        onAdCompleted();
    }
}
