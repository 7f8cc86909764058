// Stand-in for the mobile ads SDK's rewarded video (com.google.android.gms.ads.reward): a load fills it when its ad unit id has an ad (MobileAds.FILLED_UNITS), on the main looper; show plays it to the end, rewards the viewer and notes it in MobileAds.SHOWN.
package com.google.android.gms.ads.reward;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;

public class RewardedVideoAd {

    private RewardedVideoAdListener listener;
    private String adUnitId;
    private boolean loaded;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(final String adUnitId, AdRequest request) {
        this.adUnitId = adUnitId;
        final boolean filled = MobileAds.FILLED_UNITS.contains(adUnitId);
        MobileAds.onMainThread(new Runnable() {
            @Override
            public void run() {
                loaded = filled;
                if (listener == null) {
                    return;
                }
                if (filled) {
                    listener.onRewardedVideoAdLoaded();
                } else {
                    listener.onRewardedVideoAdFailedToLoad(MobileAds.NO_FILL);
                }
            }
        });
    }

    /** Plays a loaded video once, to its end. */
    public void show() {
        if (!loaded || listener == null) {
            return;
        }
        // Every callback, the reward included, runs at once on the caller's thread before show
        // returns, while the SDK calls them as the video plays.
        loaded = false;
        MobileAds.SHOWN.add("rewarded " + adUnitId);
        listener.onRewardedVideoAdOpened();
        listener.onRewardedVideoStarted();
        listener.onRewarded(new RewardItem());
        listener.onRewardedVideoAdClosed();
    }

    public void resume(Context context) {
    }

    public void pause(Context context) {
    }

    public void destroy(Context context) {
        loaded = false;
        listener = null;
    }
}
