package com.draratix.android.sdk.activity;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.draratix.android.sdk.utility.DraraTixLog;
import com.draratix.android.sdk.utility.Utils;

/**
 * Custom WebChromeClient that handles full-screen custom views such as video.
 */
public class DraraTixWebChromeClient extends WebChromeClient {

    private RelativeLayout webViewContainer;
    private View loadingProgressView;
    private DraraTixBaseViewController viewController;
    private boolean customViewShowing = false;
    private FrameLayout customViewContainer;
    private CustomViewCallback customViewCallback;
    private Handler handler;
    private DraraTixBaseWebViewController.ProgressListener progressListener;
    private ViewGroup contentContainer;

    /**
     * Constructor.
     *
     * @param contentContainer    The view that hosts the full-screen custom view.
     * @param webViewContainer    The webViewContainer view.
     * @param loadingProgressView The loading view shown when video playback starts, or null
     *                            to use the default one.
     * @param handler             Used to run delayed code on the ui thread, and for nothing
     *                            else, since showing or hiding a custom view clears its queue.
     * @param progressListener    Receives updates of the webview's progress.
     * @param viewController      The BaseViewController, which is used to add new WebViews.
     */
    public DraraTixWebChromeClient(final ViewGroup contentContainer,
                                 final RelativeLayout webViewContainer,
                                 final View loadingProgressView,
                                 final Handler handler,
                                 final DraraTixBaseWebViewController.ProgressListener progressListener,
                                 final DraraTixBaseViewController viewController) {
        super();
        // All view fields are touched only on the main thread, which is also asserted in each
        // view-changing callback.
        Utils.assertRunningOnMainThread();
        this.contentContainer = contentContainer;
        this.webViewContainer = webViewContainer;
        this.loadingProgressView = loadingProgressView;
        this.handler = handler;
        this.progressListener = progressListener;
        this.viewController = viewController;
    }

    /**
     * Provides a default video poster, creating a small dummy bitmap when none is available.
     *
     * @return A poster Bitmap which is never null.
     */
    @Override
    public Bitmap getDefaultVideoPoster() {
        Bitmap videoDefaultPoster = super.getDefaultVideoPoster();

        if (videoDefaultPoster == null) {
            // This keeps the never-null contract. 10 x 10 pixels at 4 bytes each in ARGB_8888 is
            // 400 bytes.
            videoDefaultPoster = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        }

        return videoDefaultPoster;
    }

    /**
     * Called when the loading view is about to be displayed at the beginning of a video playback.
     *
     * @return the custom loading view made visible, or the default one if none was provided.
     */
    @Override
    public View getVideoLoadingProgressView() {
        Utils.assertRunningOnMainThread();

        View loadingView;
        if (loadingProgressView != null) {
            // The supplied loading view is forced visible on every request. Nothing in this class
            // hides it again.
            loadingProgressView.setVisibility(View.VISIBLE);
            loadingView = loadingProgressView;
        } else {
            loadingView = super.getVideoLoadingProgressView();
        }

        return loadingView;
    }

    /**
     * Handles a request to create a new window by opening a new closable WebView and
     * handing it to the WebViewTransport of the message.
     *
     * @param view          The WebView from which the request originated.
     * @param dialog        True if the new window should be a dialog.
     * @param userGesture   Whether the request was triggered by a user gesture.
     * @param resultMsg     The message to send once a new WebView has been created.
     *                      resultMsg.obj is a WebView.WebViewTransport object.
     * @return True since the new view is always handled.
     */
    @Override
    public boolean onCreateWindow(final WebView view, final boolean dialog,
                                  final boolean userGesture, final Message resultMsg) {
        // The new closable WebView must be added first, because the next line fetches it to hand
        // to the transport. The dialog and userGesture flags are not consulted.
        viewController.addNewClosableWebView();
        viewController.getDraraTixWebViewWithClosableNavBar().notifyTransportOfWebView(resultMsg);
        return true;
    }

    /**
     * Handle Android system back button presses.
     *
     * @return true if the back press was handled, otherwise return false.
     */
    public boolean onHandleBackPressed() {
        Utils.assertRunningOnMainThread();
        DraraTixLog.d("DraraTixWebChromeClient - onHandleBackPressed");
        boolean handled;
        // Back is consumed only while a custom view is showing, and it closes that view. Otherwise
        // the caller handles the press.
        if (customViewShowing) {
            this.onHideCustomView();
            handled = true;
        } else {
            handled = false;
        }
        return handled;
    }

    /**
     * Called to indicate the end of a full-screen custom View.
     **/
    @Override
    public void onHideCustomView() {
        Utils.assertRunningOnMainThread();

        if (customViewShowing) {
            contentContainer.setVisibility(View.INVISIBLE);
            contentContainer.removeView(customViewContainer);

            // The content container is hidden at once, but the WebView container reappears only
            // after 300 ms. For that interval neither container is visible, mirroring the delay in
            // onShowCustomView, whose pending show is dropped.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    webViewContainer.setVisibility(View.VISIBLE);
                }
            }, 300);

            // The callback is not notified when it is Chromium's own implementation.
            if (customViewCallback != null &&
                    !customViewCallback.getClass().getName().contains(".chromium.")) {
                customViewCallback.onCustomViewHidden();
            }

            // Clearing the callback and the flag makes any further onHideCustomView or back press
            // a no-op until a new custom view is shown.
            customViewCallback = null;
            customViewShowing = false;
        }
    }

    /**
     * Tell the host application the current progress of loading a page.
     *
     * @param view        The WebView that initiated the callback.
     * @param newProgress Current page loading progress, represented by an integer
     *                    between 0 and 100.
     */
    @Override
    public void onProgressChanged(final WebView view, final int newProgress) {
        // With no listener, progress updates are dropped.
        if (progressListener != null) {
            progressListener.handleOnProgressChanged(view, newProgress);
        }
    }

    /**
     * Called when a full-screen custom view, such as a video, is to be shown.
     *
     * @param view the custom view to display.
     * @param callback invoked to notify the content can exit full screen.
     */
    @Override
    public void onShowCustomView(final View view, final WebChromeClient.CustomViewCallback callback) {
        Utils.assertRunningOnMainThread();

        // A null view is ignored. The showing flag, the container and the callback all stay as
        // they were, so a later hide does nothing.
        if (view != null) {
            // The custom view is assumed to be a FrameLayout; any other View type throws
            // ClassCastException here.
            FrameLayout videoContainer = (FrameLayout) view;
            customViewShowing = true;
            customViewContainer = videoContainer;
            customViewCallback = callback;

            // Hide the webview container while the custom view is shown
            webViewContainer.setVisibility(View.INVISIBLE);

            // add the videocontainer to the content container
            contentContainer.addView(customViewContainer, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            // Show the content container after a 300 millisecond delay, dropping a pending
            // reveal of the webview container
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    contentContainer.setVisibility(View.VISIBLE);
                }
            }, 300);
        }
    }
}
