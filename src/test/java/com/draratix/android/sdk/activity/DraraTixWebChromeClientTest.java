/*
 * Drives the chrome client directly, with its own content frame and web view container. Showing a
 * custom view hides the container and puts the view into the content frame; back removes it again,
 * runs the callback and brings the container back, with visibility changes posted to the
 * main-looper handler. Opening a new window builds a closable web view in the activity's content
 * through the started activity's controller, returns that web view to the opener through the
 * transport message, and removes it when its close control is clicked.
 */
package com.draratix.android.sdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DraraTixWebChromeClientTest {
    private final DraraTixOfferActivity activity = Robolectric.buildActivity(DraraTixOfferActivity.class).setup().get();
    private final FrameLayout content = new FrameLayout(activity);
    private final RelativeLayout webViewContainer = new RelativeLayout(activity);
    private final List<Integer> progress = new ArrayList<>();
    private final DraraTixBaseWebViewController controller = activity.controller;
    /**
     * The handler runs on the main looper, so its delayed posts only happen when the tests advance
     * that looper.
     */
    private final DraraTixWebChromeClient client = new DraraTixWebChromeClient(content, webViewContainer, null,
            new Handler(Looper.getMainLooper()), new DraraTixBaseWebViewController.ProgressListener() {
                @Override
                public void handleOnProgressChanged(WebView view, int newProgress) {
                    progress.add(newProgress);
                }
            }, controller);

    @Test
    public void customViewShownAndClosedByBack() {
        final boolean[] hidden = new boolean[1];
        FrameLayout video = new FrameLayout(activity);
        client.onShowCustomView(video, new WebChromeClient.CustomViewCallback() {
            @Override
            public void onCustomViewHidden() {
                hidden[0] = true;
            }
        });
        assertEquals(View.INVISIBLE, webViewContainer.getVisibility());
        assertSame(video, content.getChildAt(0));
        // Advancing 300 ms runs the delayed posts before the content frame's visibility is
        // checked.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, content.getVisibility());

        // True means back was used up by closing the custom view: the frame is emptied and hidden,
        // and the callback has run.
        assertTrue(client.onHandleBackPressed());
        assertEquals(0, content.getChildCount());
        assertEquals(View.INVISIBLE, content.getVisibility());
        assertTrue(hidden[0]);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, webViewContainer.getVisibility());
        // With no custom view showing, back is left to the caller.
        assertFalse(client.onHandleBackPressed());
    }

    @Test
    public void newWindowOpensClosableWebViewAndProgressIsReported() {
        final List<Message> sent = new ArrayList<>();
        Handler target = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                sent.add(msg);
            }
        };
        WebView opener = new WebView(activity);
        WebView.WebViewTransport transport = opener.new WebViewTransport();
        // The window is opened; the transport message reaches its target only after the looper
        // runs.
        assertTrue(client.onCreateWindow(opener, false, true, target.obtainMessage(1, transport)));
        ShadowLooper.idleMainLooper();

        DraraTixWebViewWithClosableNavBar window = controller.getDraraTixWebViewWithClosableNavBar();
        assertEquals(1, sent.size());
        // Child 1 of the closable window is the new web view, and that is the view the transport
        // hands back.
        assertSame(window.getChildAt(1), transport.getWebView());
        ViewGroup activityContent = activity.findViewById(android.R.id.content);
        assertSame(window, activityContent.getChildAt(activityContent.getChildCount() - 1));
        // Child 0 is the close control; clicking it removes the window from the activity's
        // content.
        window.getChildAt(0).performClick();
        assertEquals(-1, activityContent.indexOfChild(window));

        // Progress goes straight to the listener given at construction.
        client.onProgressChanged(opener, 40);
        assertEquals(List.of(40), progress);
        assertNotNull(client.getDefaultVideoPoster());
    }
}
