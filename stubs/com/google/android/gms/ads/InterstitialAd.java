// Stand-in for the mobile ads SDK's interstitial (com.google.android.gms.ads): a load fills it when its ad unit id has an ad (MobileAds.FILLED_UNITS), on the main looper; show opens and closes it and notes it in MobileAds.SHOWN.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public class InterstitialAd {

    private String adUnitId;
    private AdListener adListener = new AdListener();
    private RewardedVideoAdListener rewardedVideoAdListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** Heard only by rewarded interstitials, which this stand-in does not serve. */
    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.rewardedVideoAdListener = listener;
    }

    public void loadAd(AdRequest request) {
        final boolean filled = MobileAds.FILLED_UNITS.contains(adUnitId);
        MobileAds.onMainThread(new Runnable() {
            @Override
            public void run() {
                loaded = filled;
                if (filled) {
                    adListener.onAdLoaded();
                } else {
                    adListener.onAdFailedToLoad(MobileAds.NO_FILL);
                }
            }
        });
    }

    /** Shows a loaded ad once; the viewer closes it at once. */
    public void show() {
        if (!loaded) {
            return;
        }
        // Both callbacks run at once on the caller's thread, before show returns, while the SDK
        // reports the close only when the viewer closes the ad.
        loaded = false;
        MobileAds.SHOWN.add("interstitial " + adUnitId);
        adListener.onAdOpened();
        adListener.onAdClosed();
    }
}
