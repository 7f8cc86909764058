/*
 * Gives the SDK's activity controllers their activity and a mediator, and a way to stack a
 * closable web view over the activity's content. addNewClosableWebView must run on the main thread
 * and keeps only the most recent view, which the getter returns.
 */
package com.draratix.android.sdk.activity;

import android.app.Activity;
import android.view.ViewGroup;

import com.draratix.android.sdk.utility.Utils;

/**
 * Base of the controllers of the SDK's activities: owns the activity's views, including web views
 * opened as new windows.
 */
public abstract class DraraTixBaseViewController {

    /**
     * Passes the controller's requests on to the activity that hosts it.
     */
    public interface Mediator {
    }

    protected final Activity activity;
    protected final Mediator mediator;
    private DraraTixWebViewWithClosableNavBar closableWebView;

    DraraTixBaseViewController(final Activity activity, final Mediator mediator) {
        this.activity = activity;
        this.mediator = mediator;
    }

    /**
     * Opens a new closable web view over the activity's content.
     */
    public void addNewClosableWebView() {
        Utils.assertRunningOnMainThread();
        closableWebView = new DraraTixWebViewWithClosableNavBar(activity);
        // addContentView adds on top of the existing content, so earlier closable views stay
        // beneath until they are closed.
        activity.addContentView(closableWebView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * @return the closable web view opened last, or null when none was.
     */
    public DraraTixWebViewWithClosableNavBar getDraraTixWebViewWithClosableNavBar() {
        // The view closing itself does not clear this field, so a view that has already closed may
        // still be returned.
        return closableWebView;
    }
}
