// Stand-in for the mobile ads SDK's native content ad (com.google.android.gms.ads.formats): holds the assets it is made with.
package com.google.android.gms.ads.formats;

import java.util.List;

public class NativeContentAd extends NativeAd {

    private final CharSequence advertiser;
    private final Image logo;

    /**
     * Public here, while the SDK's class is abstract and its ads come only from a loader.
     */
    public NativeContentAd(CharSequence headline, CharSequence body, CharSequence callToAction, CharSequence advertiser,
            List<Image> images, Image logo) {
        super(headline, body, callToAction, images);
        this.advertiser = advertiser;
        this.logo = logo;
    }

    public CharSequence getAdvertiser() {
        return advertiser;
    }

    public Image getLogo() {
        return logo;
    }

    public interface OnContentAdLoadedListener {
        void onContentAdLoaded(NativeContentAd ad);
    }
}
