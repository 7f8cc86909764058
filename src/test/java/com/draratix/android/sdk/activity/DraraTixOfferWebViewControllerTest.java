package com.draratix.android.sdk.activity;

import static com.draratix.android.sdk.activity.DraraTixTestControllers.startOfferController;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DraraTixOfferWebViewControllerTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final Intent connectivityChange = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);

    private void broadcastNetwork(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!connected) {
            shadowOf(manager).setActiveNetworkInfo(null);
        }
        activity.sendBroadcast(connectivityChange);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void lostNetworkClosesTheOffer() {
        DraraTixOfferWebViewController controller = startOfferController(activity, null);
        assertTrue(shadowOf(activity.getApplication()).hasReceiverForIntent(connectivityChange));

        broadcastNetwork(true);
        assertFalse(activity.isFinishing());
        broadcastNetwork(false);
        assertTrue(activity.isFinishing());

        controller.unregisterConnectivityReceiver();
        assertFalse(shadowOf(activity.getApplication()).hasReceiverForIntent(connectivityChange));
    }

    @Test
    public void restoredControllerWatchesNoNetwork() {
        DraraTixOfferWebViewController controller = startOfferController(activity, new Bundle());
        assertFalse(shadowOf(activity.getApplication()).hasReceiverForIntent(connectivityChange));
        broadcastNetwork(false);
        assertFalse(activity.isFinishing());
        controller.unregisterConnectivityReceiver();
    }
}
