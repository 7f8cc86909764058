/*
 * A plain WebView subclass built from a context, used for the offer page and for closable windows.
 */
package com.draratix.android.sdk.activity;

import android.content.Context;
import android.webkit.WebView;

/**
 * The web view that shows offer pages.
 */
public class DraraTixWebView extends WebView {

    public DraraTixWebView(Context context) {
        super(context);
    }
}
