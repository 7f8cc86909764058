// Stand-in for the mobile ads SDK's native app-install ad (com.google.android.gms.ads.formats): holds the assets it is made with.
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.VideoController;

import java.util.List;

public class NativeAppInstallAd extends NativeAd {

    private final CharSequence headline;
    private final CharSequence body;
    private final CharSequence callToAction;
    private final CharSequence price;
    private final CharSequence store;
    private final Double starRating;
    private final Image icon;
    private final List<Image> images;
    private final VideoController videoController;
    private boolean destroyed;

    public NativeAppInstallAd(CharSequence headline, CharSequence body, CharSequence callToAction, CharSequence price,
            CharSequence store, Double starRating, Image icon, List<Image> images, VideoController videoController) {
        this.headline = headline;
        this.body = body;
        this.callToAction = callToAction;
        this.price = price;
        this.store = store;
        this.starRating = starRating;
        this.icon = icon;
        this.images = images;
        this.videoController = videoController;
    }

    public CharSequence getHeadline() {
        return headline;
    }

    public CharSequence getBody() {
        return body;
    }

    public CharSequence getCallToAction() {
        return callToAction;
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

    public List<Image> getImages() {
        return images;
    }

    public VideoController getVideoController() {
        return videoController;
    }

    public void destroy() {
        destroyed = true;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    public interface OnAppInstallAdLoadedListener {
        void onAppInstallAdLoaded(NativeAppInstallAd ad);
    }
}
