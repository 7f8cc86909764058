package com.renriria.sdk;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;

/**
 * Interstitial Ad Request for the Interstitial activity
 * <p>
 * During the init state it preloads the resources for the associated ad unit identifier.
 */
public class InterstitialAdRequest extends AdRequest {

    /**
     * Constructor for InterstitialAdRequest
     *
     * @param adWebView:-  Parent WebView in which Ad creative to be rendered
     * @param adUnitId: - Advertisement identifier.
     * @param listener:- ad request listener events
     */
    InterstitialAdRequest( WebView adWebView, String adUnitId, AdRequestListener listener) {
        super(adWebView, adUnitId, listener);
        this.adType = AdType.INTERSTITIAL;
    }

    /**
     * Replaces the preload WebView and context with the activity's own. The context is held weakly
     * so the request does not keep the activity alive. Load failures propagate to the caller.
     */
    void attachViews(@NonNull WebView view, @NonNull ImageView closeButton) throws Exception {
        // Exchange the webviews
        this.adView = view;
        this.mContext = new WeakReference<Context>(view.getContext());
        this.closeImageButton = closeButton;

        // Cleared before load, so loading runs against the newly attached view.
        clearMraidHandler();

        super.initForOrientation();
        load(this.adZoneAdResponse);

        this.adView.setVisibility(View.VISIBLE);
        changeState(AdZoneAdRequestState.SHOWN);
    }

    /**
     * Show the interstitial  activity
     * @return true if the show method is successful.
     */
    @Override
    public boolean Show() {
        Context context = null;
        if ( mContext != null) {
            context = mContext.get();
        }

        boolean show = false;
        // If the weak context has been collected, the request is unregistered and false is
        // returned.
        if (context != null) {
            if (canShow()) {
                show = true;

                timeToDisplayAd = System.currentTimeMillis();
                Intent intent = new Intent(context, InterstitialActivity.class);
                // The request must still be registered here, because the activity looks it up by
                // this identifier.
                intent.putExtra(InterstitialActivity.INTENT_AD_REQUEST_KEY, super.getIdentifier());
                // Needed because context may not be an Activity context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
        else {
            AdZoneLogger.sharedLogger().debug("InterstitialAdRequest", "Attempted to show ad request when context is unavailable. Please create another ad request.");
            AdZone.unregisterRequest(this);
        }
        return show;
    }

    @Override
    public void clear() {
        AdZoneLogger.sharedLogger().debug("InterstitialAdRequest", "Clearing Interstitial Request");
        super.clear();
    }

    @Override
    protected void load(String creative) throws UnsupportedEncodingException, URISyntaxException {
        // Exceptions from super.load reach the callers, which report the failure. Only a failure
        // to start the close button timer is caught and logged here.
        super.load(creative);
        try {
            // The close button timer starts only on a real load, never during the hidden preload.
            if (adRequestState == AdZoneAdRequestState.PRELOAD) {
                AdZoneLogger.sharedLogger().debug("InterstitialAdRequest", "Skip Timer for Preload step");
            } else {
                // start the close button timer
                Object handler = adView.getTag(R.id.FM_MRAIDHandler);
                if (handler!=null && handler instanceof MraidHandler) {
                    ((MraidHandler)handler).startCloseButtonTimer();
                }
            }
        } catch( Exception ex ) {
            AdZoneLogger.sharedLogger().error("InterstitialAdRequest", "Failed to configure close button for Interstitial, " + ex.getMessage());
        }
    }

    /**
     * PreLoads the resources of the adUnitId in a separate dummy web view.
     */
    protected void preloadAd() {
        // The state is set before load, so load sees PRELOAD and skips the close timer.
        changeState(AdZoneAdRequestState.PRELOAD);
        try {
            load(adZoneAdResponse);
        }  catch (Exception e) {
            AdZoneLogger.sharedLogger().error("InterstitialAdRequest", AdZoneError.E_30402 + " Errors while pre loading Ad resources. " + e.getMessage());
            notifyFailure(AdZoneError.E_30402);
        }
    }

    @Override
    protected void renderAd() {
        // Two passes. The first, in LOADING, preloads and moves to PRELOAD. The next, in PRELOAD,
        // tears down the preload view and reports ready. Other states are ignored.
        if (adRequestState == AdZoneAdRequestState.LOADING) {
            preloadAd(); // 1st Step
        } else if (adRequestState == AdZoneAdRequestState.PRELOAD) { // 2nd Step
            AdZoneLogger.sharedLogger().debug("InterstitialAdRequest", "Clearing dummy webview for interstitial ad");
            if (adView != null) {
                // Callbacks are removed before destroy, so the discarded view sends no events.
                adView.setWebViewClient(null); // remove all call backs
                adView.destroy();
                // adView stays null until attachViews supplies the activity's WebView.
                adView = null;
            }
            changeState(AdZoneAdRequestState.READYTOSHOW);
            notifyReady();
        }
    }
}
