/*
 * Checks the offer activity's back and network handling. A back press first closes a full-screen
 * custom view shown through the web view's chrome client. A connectivity broadcast finishes the
 * activity only when no active network remains. The connectivity receiver is registered on a fresh
 * start and gone after destroy, and an activity created from a saved bundle never registers it.
 */
package com.draratix.android.sdk.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DraraTixOfferActivityTest {
    private final Intent connectivityChange = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);

    private void loseNetwork(DraraTixOfferActivity activity) {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network makes the broadcast report no connection; idling the looper
        // delivers it.
        shadowOf(manager).setActiveNetworkInfo(null);
        activity.sendBroadcast(connectivityChange);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void backHidesTheCustomViewAndALostNetworkClosesTheOffer() {
        ActivityController<DraraTixOfferActivity> started = Robolectric.buildActivity(DraraTixOfferActivity.class).setup();
        DraraTixOfferActivity activity = started.get();
        FrameLayout video = new FrameLayout(activity);
        // A null callback is passed, so hiding the view must not depend on one.
        shadowOf(activity.controller.webView).getWebChromeClient().onShowCustomView(video, null);
        assertNotNull(video.getParent());
        activity.onBackPressed();
        assertNull(video.getParent());
        // Back was used up by hiding the custom view, so the activity stays open.
        assertFalse(activity.isFinishing());

        // A broadcast while still connected leaves the activity running.
        activity.sendBroadcast(connectivityChange);
        ShadowLooper.idleMainLooper();
        assertFalse(activity.isFinishing());
        loseNetwork(activity);
        assertTrue(activity.isFinishing());

        started.destroy();
        // Destroy unregisters the receiver from the application.
        assertFalse(shadowOf(activity.getApplication()).hasReceiverForIntent(connectivityChange));
    }

    @Test
    public void aRestoredOfferWatchesNoNetwork() {
        // Passing a bundle to create takes the restore path, on which no receiver is registered.
        DraraTixOfferActivity activity = Robolectric.buildActivity(DraraTixOfferActivity.class).create(new Bundle()).get();
        assertFalse(shadowOf(activity.getApplication()).hasReceiverForIntent(connectivityChange));
        loseNetwork(activity);
        assertFalse(activity.isFinishing());
    }
}
