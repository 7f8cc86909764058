package com.renriria.sdk;

import android.view.View;
import android.webkit.WebView;

/**
 * Expandable ad request class for rendering ad creative.
 */
public class ExpandableAdRequest extends AdRequest {

    /**
     * Constructor for ExpandableAdRequest
     * @param adWebView:-  Parent WebView in which Ad creative to be rendered
     * @param adUnitId: - Advertisement identifier.
     * @param listener:- ad request listener events
     */
    ExpandableAdRequest(WebView adWebView, String adUnitId, AdRequestListener listener) {
        super(adWebView, adUnitId, listener);
        // adType is set after super(), so the superclass constructor does not see EXPANDABLE.
        this.adType = AdType.EXPANDABLE;
    }

    /**
     * Returns false with no side effect when adView is null or canShow() is false. The state
     * becomes SHOWN before the view is made visible.
     */
    @Override
    public boolean Show() {
        boolean show = false;
        if( this.adView == null ) {
            AdZoneLogger.sharedLogger().debug( "ExpandableAdRequest", "Attempted to show ad request that is unavailable. Please create another ad request.");
        }
        else {
            if (canShow()) {
                changeState(AdZoneAdRequestState.SHOWN);
                adView.setVisibility(View.VISIBLE);
                show = true;
            }
        }
        return show;
    }

    @Override
    protected void renderAd() {
        // Any failure during render is reported as E_30402 through notifyFailure and is not
        // rethrown.
        try {
            // The display time is stamped when rendering starts, not when the ad is shown.
            timeToDisplayAd = System.currentTimeMillis();
            initForOrientation();
            load(adZoneAdResponse);
        } catch (Exception e) {
            AdZoneLogger.sharedLogger().error("ExpandableAdRequest", AdZoneError.E_30402 + " Failed to load ad, " + e.getMessage());
            notifyFailure(AdZoneError.E_30402);
        }
    }
}
