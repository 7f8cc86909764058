package com.draratix.android.sdk.activity;

import android.app.Activity;
import android.os.Bundle;

import com.draratix.android.sdk.ApiHelper;
import com.draratix.android.sdk.api.data.Offer;
import com.draratix.android.sdk.utility.OfferJSInterface;

/** Builds and starts the offer page controller as the SDK's offer activity would, for the tests and the example. */
public final class DraraTixTestControllers {

    private DraraTixTestControllers() {
    }

    /** A controller for the activity, with its connectivity receiver built and registered. */
    public static DraraTixOfferWebViewController startOfferController(Activity activity, Bundle savedState) {
        DraraTixOfferWebViewController controller = new DraraTixOfferWebViewController(activity, savedState,
                new Offer(), null, new ApiHelper(), new DraraTixWebView(activity), new OfferViewerHandler(),
                new OfferJSInterface(), new DraraTixWebViewClient());
        controller.createConnectivityReceiver();
        controller.registerConnectivityReceiver();
        return controller;
    }
}
