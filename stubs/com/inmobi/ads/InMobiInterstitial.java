// Stand-in for the com.inmobi SDK's interstitial: a load fills it when the SDK was started and its placement id has an ad (InMobiSdk.FILLED_PLACEMENTS); show displays and dismisses it and notes it in InMobiSdk.SHOWN; the listener hears each step on the main looper.
package com.inmobi.ads;

import android.app.Activity;

import com.inmobi.sdk.InMobiSdk;

import java.util.Map;

public class InMobiInterstitial {

    private final long placementId;
    private final InterstitialAdListener2 listener;
    private boolean loaded;

    public InMobiInterstitial(Activity activity, long placementId, InterstitialAdListener2 listener) {
        this.placementId = placementId;
        this.listener = listener;
    }

    /**
     * The extras are dropped here, while the SDK sends them with its ad request.
     */
    public void setExtras(Map<String, String> extras) {
    }

    public void load() {
        final InMobiAdRequestStatus status = InMobiAdRequestStatus.forLoad(placementId);
        InMobiAdRequestStatus.onMainThread(new Runnable() {
            @Override
            public void run() {
                if (status.getStatusCode() != InMobiAdRequestStatus.StatusCode.NO_ERROR) {
                    listener.onAdLoadFailed(InMobiInterstitial.this, status);
                    return;
                }
                listener.onAdReceived(InMobiInterstitial.this);
                loaded = true;
                listener.onAdLoadSucceeded(InMobiInterstitial.this);
            }
        });
    }

    /** Shows a loaded ad once; the viewer dismisses it at once. */
    public void show() {
        InMobiAdRequestStatus.onMainThread(new Runnable() {
            @Override
            public void run() {
                if (!loaded) {
                    listener.onAdDisplayFailed(InMobiInterstitial.this);
                    return;
                }
                // The dismissal follows in the same task, whereas the SDK reports it only when the
                // viewer closes the ad.
                loaded = false;
                listener.onAdWillDisplay(InMobiInterstitial.this);
                InMobiSdk.SHOWN.add("interstitial " + placementId);
                listener.onAdDisplayed(InMobiInterstitial.this);
                listener.onAdDismissed(InMobiInterstitial.this);
            }
        });
    }

    public interface InterstitialAdListener2 {
        void onAdLoadFailed(InMobiInterstitial interstitial, InMobiAdRequestStatus status);

        void onAdReceived(InMobiInterstitial interstitial);

        void onAdLoadSucceeded(InMobiInterstitial interstitial);

        void onAdRewardActionCompleted(InMobiInterstitial interstitial, Map<Object, Object> rewards);

        void onAdDisplayFailed(InMobiInterstitial interstitial);

        void onAdWillDisplay(InMobiInterstitial interstitial);

        void onAdDisplayed(InMobiInterstitial interstitial);

        void onAdInteraction(InMobiInterstitial interstitial, Map<Object, Object> params);

        void onAdDismissed(InMobiInterstitial interstitial);

        void onUserLeftApplication(InMobiInterstitial interstitial);
    }
}
