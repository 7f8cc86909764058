package com.renriria.sdk;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handle different message protocols, provide a mapping framework for URIs to schemes (hosts)
 * to actions.
 */
class MessageHandler {
    /**
     * Scheme to host to callback. Registering a scheme again replaces its whole host map.
     */
    private Map<String, Map<String, PairCallback>> schemeHandlers;
    private List<PairCallback<WebView, Uri>> pageLoadListeners;
    final AdRequest adRequest; // adrequest associated with the view handlers
    private boolean interstitial = false; // indicates whether the ad request is an interstitial or rewarded ad


    MessageHandler(@NonNull AdRequest adRequest) {
        // @NonNull is not enforced at runtime, hence the explicit check.
        if (adRequest == null) {
            throw new IllegalArgumentException("Empty AdRequest");
        }
        this.adRequest = adRequest;
        schemeHandlers = new HashMap<>();
        pageLoadListeners = new ArrayList<>();
        this.interstitial = (this.adRequest.getAdType() == AdRequest.AdType.INTERSTITIAL || this.adRequest.getAdType() == AdRequest.AdType.REWARDED);

        // Register all handlers
        // Log handler has to be the first handler for the page.
        LogHandler.register(this);
        FractionalHandler.register(this, this.adRequest);
        MoPubMessageHandler.register(this, this.adRequest);
        MraidHandler.register(this, this.adRequest);
    }

    /**
     * Dispatch a URI received from a web view.
     *
     * @param view web view that sent the URI
     * @param uri URI to dispatch
     * @return true if the URI was handled
     */
    boolean dispatch(WebView view, Uri uri) {
        // Unregistered schemes are opened through the ad request. Registered ones use the exact
        // host, else "*", else return false without opening anything. Callback exceptions are
        // logged and return false; a null uri returns false.
        boolean succeeded = false;
        if (uri != null) {
            try {
                Map<String, PairCallback> methods = schemeHandlers.get(uri.getScheme());

                if (methods == null) {
                    // there is no message handler, open the Uri in the browser
                    succeeded = this.openUri(uri);
                } else {
                    PairCallback<WebView, Uri> callback = methods.get(uri.getHost());
                    if (callback == null) {
                        callback = methods.get("*");
                        if (callback != null) {
                            callback.accept(view, uri);
                            succeeded = true;
                        }
                    } else {
                        callback.accept(view, uri);
                        succeeded = true;
                    }
                }
            } catch (Exception ex) {
                AdZoneLogger.sharedLogger().error("MessageHandler", AdZoneError.E_30501 + " Failed to handle message " + ex.getMessage());
            }
        }
        return succeeded;
    }

    /**
     * Register handlers for a scheme
     */
    void registerHandlers(String scheme, Map<String, PairCallback> hosts) {
        schemeHandlers.put(scheme, hosts);
    }

    /**
     * Add a page load listener
     *
     * @param listener listener called when a page is loaded
     */
    void addPageLoadListener(PairCallback<WebView, Uri> listener) {
        pageLoadListeners.add(listener);
    }

    /**
     * Passes page load hooks to the registered listeners
     */
    void notifyPageLoaded(WebView webView, Uri uri) {
        // Listeners run in registration order before the expandable ready check.
        for (PairCallback<WebView, Uri> listener : pageLoadListeners) {
            listener.accept(webView, uri);
        }
        // For expandables, we wait until webview is loaded before announcing we are complete
        if (this.adRequest != null && this.adRequest.getAdType() == AdRequest.AdType.EXPANDABLE && this.adRequest.getAdRequestState() == AdRequest.AdZoneAdRequestState.LOADING) {
            AdZoneLogger.sharedLogger().debug("MessageHandler", "Notify success for expandables");
            this.adRequest.changeState(AdRequest.AdZoneAdRequestState.READYTOSHOW);
            this.adRequest.notifyReady();
        }
    }

    boolean getInterstitial() {
        return this.interstitial;
    }

    /**
     * Open url through the ad request
     *
     * @param uri URI to open
     * @return true if the URI was opened
     */
    boolean openUri(Uri uri) {
        return (this.adRequest == null) ? false : this.adRequest.openUriFromAd(uri);
    }
}
