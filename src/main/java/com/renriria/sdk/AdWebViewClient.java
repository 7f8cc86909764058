/*
 * Routes a web view's navigation and resource-loading events to the ad's message and resource
 * handlers. A navigation goes first to the MessageHandler built from the ad request, and the
 * WebView's default decides only when the handler does not claim the URL. A resource load goes
 * first to a ResourceHandler, and a null answer falls back to normal loading. When any page other
 * than the configured clear URL finishes, the handlers hear about it 100 ms later through a
 * PageLoadNotifier posted on the calling thread's Handler.
 */
package com.renriria.sdk;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.VisibleForTesting;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.ref.WeakReference;

/**
 * Extends WebViewClient for the purposes of monitoring events to the web view.
 */

class AdWebViewClient extends WebViewClient {

    /**
     * Built once per client from the ad request; it both claims navigations and receives page-load
     * notices, so both paths act on the same handler object.
     */
    private final MessageHandler messageHandlers;
    private ResourceHandler interceptor;

    /**
     * Creates a client for the given ad request.
     *
     * @param adRequest underlying ad request
     */
    public AdWebViewClient(AdRequest adRequest) {
        messageHandlers = new MessageHandler(adRequest);
        interceptor = new ResourceHandler();
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        AdZoneLogger.sharedLogger().debug("AdZoneWebViewClient", "Page Started - " + url);
    }


    /**
     * see {@link android.webkit.WebViewClient#shouldOverrideUrlLoading(WebView, String)}
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        AdZoneLogger.sharedLogger().debug("AdZoneWebViewClient", "URL Loading A: " + url);
        // Short-circuit: when dispatch returns true the URL is consumed and the default is never
        // asked; otherwise the default's answer is returned and the web view handles the URL
        // itself.
        return messageHandlers.dispatch(view, uri) || super.shouldOverrideUrlLoading(view, url);
    }

    /**
     * see {@link android.webkit.WebViewClient#shouldOverrideUrlLoading(WebView, WebResourceRequest)}
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        AdZoneLogger.sharedLogger().debug("AdZoneWebViewClient", "URL Loading B: " + uri);
        // Same routing as the String overload, with the URL taken from the request instead of
        // parsed from a string.
        return messageHandlers.dispatch(view, uri) || super.shouldOverrideUrlLoading(view, request);
    }

    /**
     * see {@link android.webkit.WebViewClient#onPageFinished(WebView, String)}
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        Uri uri = Uri.parse(url);
        AdZoneLogger.sharedLogger().debug("AdZoneWebViewClient", "Page Loaded - " + uri);
        // Finishing the clear URL produces no page-load notice, while every other finished URL is
        // forwarded; the comparison is on the whole URL string.
        if (!uri.toString().equals(view.getResources().getString(R.string.clearURLPath))) {
            notifyHandlers(view, uri);
        }
    }

    /**
     * see {@link android.webkit.WebViewClient#shouldInterceptRequest(WebView, String)}
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // A non-null response from the ResourceHandler replaces the normal load; null lets the
        // WebView fetch the resource itself.
        WebResourceResponse overriddenResponse = interceptor.interceptUrl(view, url);
        AdZoneLogger.sharedLogger().debug("AdZoneWebViewClient", "Should Intercept A: " + url);
        return overriddenResponse != null ? overriddenResponse : super.shouldInterceptRequest(view, url);
    }

    /**
     * see {@link android.webkit.WebViewClient#shouldInterceptRequest(WebView, WebResourceRequest)}
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        WebResourceResponse overriddenResponse = interceptor.interceptRequest(view, request);
        AdZoneLogger.sharedLogger().debug("AdZoneWebViewClient", "Should Intercept B: " +
                request.getUrl().toString());
        return overriddenResponse != null ? overriddenResponse : super.shouldInterceptRequest(view, request);
    }

    // notifies page load with message handlers after a short delay
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    void notifyHandlers(WebView view, Uri uri) {
        AdZoneLogger.sharedLogger().debug("AdZoneWebViewClient", "Notify message " +
                "handlers " + uri);
        try {
            // new Handler() binds to the calling thread's Looper, and a thread without one throws,
            // which the catch below logs. postDelayed returns false when the message cannot be
            // queued, for example while the Looper is quitting, and the notice is then dropped.
            boolean status = new Handler().postDelayed(
                    new PageLoadNotifier(messageHandlers, view, uri), 100);
            if (!status) {
                AdZoneLogger.sharedLogger().error("AdZoneWebViewClient", "Failed to notify message handlers ");
            }
        } catch (Exception e) {
            AdZoneLogger.sharedLogger().error("AdZoneWebViewClient", "Failed to create notifier" +
                    " on page load " + e.getMessage());
        }
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    final static class PageLoadNotifier implements Runnable {
        /**
         * Weak references keep a pending notice from holding a destroyed view or its handlers
         * alive during the delay. The Uri, which nothing else holds, is kept strongly.
         */
        private final WeakReference<MessageHandler> handlersRef;
        private final Uri uri;
        private final WeakReference<WebView> viewRef;

        protected PageLoadNotifier(MessageHandler messageHandlers, WebView webView, Uri uri) {
            handlersRef = new WeakReference<>(messageHandlers);
            viewRef = new WeakReference<>(webView);
            this.uri = uri;
        }

        @Override
        public void run() {
            try {
                MessageHandler handlers = handlersRef.get();
                WebView view = viewRef.get();
                // The Uri is only logged and passed along.
                AdZoneLogger.sharedLogger().debug("AdZoneWebViewClient", "Validate message " +
                        "handler for Page loaded notification " + uri);
                // Either reference may have been cleared during the 100 ms delay; the notice is
                // then dropped with a warning instead of reaching a collected object.
                if ((view != null) && (handlers != null)) {
                    AdZoneLogger.sharedLogger().debug("AdZoneWebViewClient", "Notify message " +
                            "handlers about Page load " + uri);
                    handlers.notifyPageLoaded(view, uri);
                } else {
                    AdZoneLogger.sharedLogger().warning("AdZoneWebViewClient", "Cannot notify message" +
                            " handlers on destroyed object");
                }
            } catch (Exception e) {
                // Exceptions thrown by the handlers stop here, so they do not escape the posted
                // Runnable onto the looper thread.
                AdZoneLogger.sharedLogger().error("AdZoneWebViewClient", "Failed to notify creative " +
                        "about Page load " + e.getMessage());
            }
        }

    }

}
