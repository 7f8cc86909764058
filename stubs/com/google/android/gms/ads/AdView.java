// Stand-in for the mobile ads SDK's banner view (com.google.android.gms.ads): a load fills it when its ad unit id has an ad (MobileAds.FILLED_UNITS), on the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    private AdListener adListener = new AdListener();
    private String adUnitId;

    public AdView(Context context) {
        super(context);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** The banner takes the size in dp. */
    public void setAdSize(AdSize adSize) {
        float density = getResources().getDisplayMetrics().density;
        setLayoutParams(new ViewGroup.LayoutParams(Math.round(adSize.width * density), Math.round(adSize.height * density)));
    }

    /**
     * The request is ignored and fill depends only on MobileAds.FILLED_UNITS, whereas the SDK asks
     * its ad server for the ad.
     */
    public void loadAd(AdRequest request) {
        final boolean filled = MobileAds.FILLED_UNITS.contains(adUnitId);
        MobileAds.onMainThread(new Runnable() {
            @Override
            public void run() {
                if (filled) {
                    adListener.onAdLoaded();
                } else {
                    adListener.onAdFailedToLoad(MobileAds.NO_FILL);
                }
            }
        });
    }

    public void destroy() {
        adListener = new AdListener();
    }
}
