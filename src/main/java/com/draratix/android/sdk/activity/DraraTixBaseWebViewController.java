/*
 * Extends the base view controller with everything an offer page needs: the offer, API helper, web
 * view, handler, JS interface and web view client, all supplied by the caller and kept final. The
 * connectivity methods are empty hooks. An activity calls createConnectivityReceiver, then
 * registerConnectivityReceiver while it is alive, and unregisterConnectivityReceiver when it is
 * destroyed. onNoInternetConnection is the shared close path, and the finishing flag tracks
 * whether the activity is going away.
 */
package com.draratix.android.sdk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.draratix.android.sdk.ApiHelper;
import com.draratix.android.sdk.api.data.Offer;
import com.draratix.android.sdk.utility.DraraTixLog;
import com.draratix.android.sdk.utility.OfferJSInterface;

/**
 * Base of the controllers of activities that show an offer in a web view.
 */
public abstract class DraraTixBaseWebViewController extends DraraTixBaseViewController {

    /**
     * Hears the loading progress of the offer page.
     */
    public interface ProgressListener {
        void handleOnProgressChanged(WebView view, int progress);
    }

    /** The state the activity was restored from, null on a fresh start. */
    protected final Bundle savedState;
    /** Set once the controller is closing its activity. */
    protected boolean finishing;
    protected final Offer offer;
    protected final ApiHelper apiHelper;
    protected final DraraTixWebView webView;
    protected final OfferViewerHandler offerViewerHandler;
    protected final OfferJSInterface offerJSInterface;
    protected final DraraTixWebViewClient webViewClient;

    DraraTixBaseWebViewController(final Activity activity,
                                final Bundle savedInstance,
                                final Offer offer,
                                final Mediator mediator,
                                final ApiHelper apiHelper,
                                final DraraTixWebView webView,
                                final OfferViewerHandler offerViewerHandler,
                                final OfferJSInterface offerJSInterface,
                                final DraraTixWebViewClient webViewClient) {
        super(activity, mediator);
        this.savedState = savedInstance;
        // Starts from the activity's own state, so a controller built while its activity is
        // already finishing begins marked as finishing.
        this.finishing = activity.isFinishing();
        this.offer = offer;
        this.apiHelper = apiHelper;
        this.webView = webView;
        this.offerViewerHandler = offerViewerHandler;
        this.offerJSInterface = offerJSInterface;
        this.webViewClient = webViewClient;
    }

    /**
     * Builds the controller's connectivity receiver; controllers that watch the network override it.
     */
    void createConnectivityReceiver() {
    }

    protected void registerConnectivityReceiver() {
    }

    protected void unregisterConnectivityReceiver() {
    }

    /**
     * Closes the activity: an offer page can't go on without a network.
     */
    protected void onNoInternetConnection(final Activity activity) {
        DraraTixLog.w("Closing the offer: no internet connection.");
        // Set before finish, so any check of finishing sees it even before the activity's teardown
        // runs.
        finishing = true;
        activity.finish();
    }
}
