// Stand-in for the mobile ads SDK's native app-install ad (com.google.android.gms.ads.formats): holds the assets it is made with.
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.VideoController;

import java.util.List;

public class NativeAppInstallAd extends NativeAd {

    private final CharSequence price;
    private final CharSequence store;
    private final Double starRating;
    private final Image icon;
    private final VideoController videoController;

    /**
     * Built here from its assets with a public constructor; in the SDK the class is abstract and
     * its ads come only from a loader.
     */
    public NativeAppInstallAd(CharSequence headline, CharSequence body, CharSequence callToAction, CharSequence price,
            CharSequence store, Double starRating, Image icon, List<Image> images, VideoController videoController) {
        super(headline, body, callToAction, images);
        this.price = price;
        this.store = store;
        this.starRating = starRating;
        this.icon = icon;
        this.videoController = videoController;
    }

    public CharSequence getPrice() {
        return price;
    }

    public CharSequence getStore() {
        return store;
    }

    public Double getStarRating() {
        return starRating;
    }

    public Image getIcon() {
        return icon;
    }

    public VideoController getVideoController() {
        return videoController;
    }

    public interface OnAppInstallAdLoadedListener {
        void onAppInstallAdLoaded(NativeAppInstallAd ad);
    }
}
