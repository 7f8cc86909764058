package com.draratix.android.sdk.activity;

import android.webkit.WebViewClient;

/**
 * The web view client of the offer page.
 */
public class DraraTixWebViewClient extends WebViewClient {
}
