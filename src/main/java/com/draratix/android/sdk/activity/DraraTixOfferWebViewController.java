/*
 * Watches network connectivity for an offer web view and reports a lost connection through the
 * base controller's onNoInternetConnection. createConnectivityReceiver builds the receiver and
 * filter, registerConnectivityReceiver attaches them to the activity, and
 * unregisterConnectivityReceiver removes them. Each broadcast runs checkInternetConnection.
 * Register and unregister must run on the main thread.
 */
package com.draratix.android.sdk.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.draratix.android.sdk.ApiHelper;
import com.draratix.android.sdk.api.data.Offer;
import com.draratix.android.sdk.utility.DraraTixLog;
import com.draratix.android.sdk.utility.OfferJSInterface;
import com.draratix.android.sdk.utility.Utils;

public class DraraTixOfferWebViewController extends DraraTixBaseWebViewController {

    private BroadcastReceiver connectivityReceiver;
    private IntentFilter connectivityFilter;
    /**
     * True only between a registration and the next unregistration, so unregistering before
     * registering does nothing and no receiver is removed twice.
     */
    private boolean receiverRegistered;

    DraraTixOfferWebViewController(final Activity activity,
                                 final Bundle savedInstance,
                                 final Offer offer,
                                 final DraraTixBaseViewController.Mediator mediator,
                                 final ApiHelper apiHelper,
                                 final DraraTixWebView webView,
                                 final OfferViewerHandler offerViewerHandler,
                                 final OfferJSInterface offerJSInterface,
                                 final DraraTixWebViewClient webViewClient) {
        super(activity, savedInstance, offer, mediator, apiHelper, webView, offerViewerHandler, offerJSInterface, webViewClient);
    }

    @Override
    void createConnectivityReceiver() {
        super.createConnectivityReceiver();
        // On restore from saved state, or while finishing, no receiver is built, so
        // connectivityReceiver stays null and the guards in register and unregister skip the
        // activity calls.
        if (savedState == null && !finishing) {
            connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            connectivityReceiver = new BroadcastReceiver() {
                @Override
                public final void onReceive(final Context context, final Intent intent) {
                    checkInternetConnection();
                }
            };
        }
    }

    @Override
    protected final void registerConnectivityReceiver() {
        super.registerConnectivityReceiver();
        Utils.assertRunningOnMainThread();
        if (connectivityReceiver != null && !finishing) {
            receiverRegistered = true;
            activity.registerReceiver(connectivityReceiver, connectivityFilter);
        }
    }

    @Override
    protected final void unregisterConnectivityReceiver() {
        // This override removes its own receiver before calling super, the reverse of
        // registerConnectivityReceiver, which calls super first.
        Utils.assertRunningOnMainThread();
        if (connectivityReceiver != null && receiverRegistered) {
            activity.unregisterReceiver(connectivityReceiver);
            receiverRegistered = false;
        }
        super.unregisterConnectivityReceiver();
    }

    protected final void checkInternetConnection() {
        boolean hasConnection;
        ConnectivityManager connManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        // A null NetworkInfo means there is no active network; a connecting network counts as
        // connected, so a link still coming up does not trigger onNoInternetConnection.
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            hasConnection = true;
        } else {
            hasConnection = false;
        }
        // Only a missing connection is acted on; regaining a connection does nothing here.
        if (!hasConnection) {
            DraraTixLog.d("No internet connection detected.");
            onNoInternetConnection(activity);
        }
    }
}
