/*
 * Bridges script running in a WebView to the ad load flow: page script calls the annotated methods
 * to report that an ad loaded, that none is available, that a video finished or that a
 * click-through happened. A load result goes to loadCallback: success wraps the WebView in a new
 * AdWebView, and failure passes null. timeoutTimerStart, called separately, reports failure
 * through its own callback unless the adLoaded or adUnavailable flag set by the bridge methods is
 * already true when the timeout expires.
 */
package com.welrenex.imd;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import welrenex.AdContext;
import welrenex.AdEventListener;
import welrenex.AdException;
import welrenex.AdWebView;
import welrenex.LoadResult;
import welrenex.Mapper;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;

public class JSWebViewInterface {
    private final Context context;
    private final AdContext adContext;
    private final Executor executor;
    private final Map<String, String> properties;
    private final AdEventListener clickListener;
    private Mapper<Void, LoadResult> loadCallback;
    /**
     * Flags read by the timeout task to tell whether the page has already reported.
     */
    private boolean adLoaded = false;
    private boolean adUnavailable = false;
    private final WebView webView;
    private AdWebView adWebView;

    public JSWebViewInterface(final Context context, final AdContext adContext, final Map<String, String> properties, final AdEventListener clickListener, final Executor executor, WebView webView, Mapper<Void, LoadResult> loadCallback) {
        this.adContext = adContext;
        this.executor = executor;
        this.clickListener = clickListener;
        this.context = context;
        this.properties = properties;
        this.webView = webView;
        this.loadCallback = loadCallback;
    }

    @JavascriptInterface
    public void adLoaded() {
        adLoaded = true;
        // The AdWebView is created only here, so adVideoComplete does nothing until adLoaded has
        // run.
        adWebView = new AdWebView(context, adContext, properties, clickListener, executor, webView);
        loadCallback.apply(new LoadResult(true, adWebView));
    }

    @JavascriptInterface
    public void adVideoComplete() {
        if (adWebView != null) {
            adWebView.getAdCallback().onComplete(false);
        }
    }

    @JavascriptInterface
    public void adClickThru() {
        clickListener.onShown();
    }

    @JavascriptInterface
    public void adUnavailable() throws AdException {
        adUnavailable = true;
        // The flag is set first, then a report that follows a success raises AdException instead
        // of sending a second, contradictory result.
        if (adLoaded) {
            throw new AdException("adUnavailable hit AFTER adLoaded. Report this issue to LKQD.");
        }
        loadCallback.apply(new LoadResult(false, null));
    }

    public void timeoutTimerStart(final Mapper<Void,LoadResult> callback, int timeout) {
        // Each call starts a new Timer that fires once after timeout milliseconds; with 5000 and
        // no page report by then, callback receives a failed LoadResult.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                if (!adLoaded && !adUnavailable) {
                    callback.apply(new LoadResult(false, null));
                }
            }
        }, timeout);
    }
}
