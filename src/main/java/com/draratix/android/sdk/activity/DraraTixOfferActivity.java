/*
 * Builds the offer page screen in code: a web view in its own container, with an empty frame over
 * it for full-screen custom views. onCreate wires a DraraTixOfferWebViewController to the web
 * view, and a DraraTixWebChromeClient that knows both containers and the controller. It then
 * builds and registers the connectivity receiver. Back presses go to the chrome client first, and
 * onDestroy unregisters the receiver before the activity tears down.
 */
package com.draratix.android.sdk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.draratix.android.sdk.ApiHelper;
import com.draratix.android.sdk.api.data.Offer;
import com.draratix.android.sdk.utility.OfferJSInterface;

/**
 * Shows the offer page in a web view whose chrome client shows full-screen custom views over it, and
 * closes when the network is lost.
 */
public class DraraTixOfferActivity extends Activity {

    DraraTixOfferWebViewController controller;
    private DraraTixWebChromeClient chromeClient;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DraraTixWebView webView = new DraraTixWebView(this);
        RelativeLayout webViewContainer = new RelativeLayout(this);
        webViewContainer.addView(webView, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The custom views show in a container of their own over the web view's.
        FrameLayout contentContainer = new FrameLayout(this);
        FrameLayout root = new FrameLayout(this);
        root.addView(webViewContainer);
        // Added after the web view's container, so within the FrameLayout it is drawn on top.
        root.addView(contentContainer);
        setContentView(root);

        controller = new DraraTixOfferWebViewController(this, savedInstanceState, new Offer(), null,
                new ApiHelper(), webView, new OfferViewerHandler(), new OfferJSInterface(), new DraraTixWebViewClient());
        chromeClient = new DraraTixWebChromeClient(contentContainer, webViewContainer, null,
                new Handler(Looper.getMainLooper()), null, controller);
        webView.setWebChromeClient(chromeClient);
        // The receiver is built before it is registered; onDestroy undoes the registration.
        controller.createConnectivityReceiver();
        controller.registerConnectivityReceiver();
    }

    @Override
    public void onBackPressed() {
        // The default back behavior runs only when the chrome client reports that it did not
        // consume the press.
        if (!chromeClient.onHandleBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters before super.onDestroy, while the activity is still intact.
        controller.unregisterConnectivityReceiver();
        super.onDestroy();
    }
}
