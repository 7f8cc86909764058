/*
 * Routes web view messages under the "mopub" scheme to one handler instance bound to an ad
 * request. register builds a host-to-callback map and hands it to the MessageHandler. Dispatch
 * then calls handleFailLoad for the "failLoad" host and handleFallback for any other host through
 * the "*" entry. A failLoad message reports a load failure on the ad request; every other message
 * is only logged.
 */
package com.renriria.sdk;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

/**
 * Implement the handler for messages of MoPub creatives
 */
class MoPubMessageHandler {
    /**
     * Request that handleFailLoad reports failures to, set once by the constructor.
     */
    private AdRequest adRequest;

    private MoPubMessageHandler(@NonNull final AdRequest adRequest) {
        this.adRequest = adRequest;
    }

    /**
     * Returns false and registers nothing when either argument is null. Otherwise the map replaces
     * any map already registered for the same scheme, because registerHandlers puts by scheme key.
     */
    static boolean register(@NonNull final MessageHandler messageHandler, @NonNull final AdRequest adRequest) {
        boolean succeeded = false;
        if (messageHandler == null) {
            AdZoneLogger.sharedLogger().info("MoPubMessageHandler", "Failed to register MoPub handler, empty message handler.");
        } else if (adRequest == null) {
            AdZoneLogger.sharedLogger().info("MoPubMessageHandler", "Failed to register MoPub handler, empty ad request.");
        } else {
            final MoPubMessageHandler handler = new MoPubMessageHandler(adRequest);
            final Map<String, PairCallback> callbacks = new HashMap<>();
            // Initialize handler for different hosts
            callbacks.put("failLoad", new PairCallback<WebView, Uri>() {
                @Override
                public void accept(WebView webView, Uri uri) {
                    handler.handleFailLoad(uri);
                }
            });
            callbacks.put("*", new PairCallback<WebView, Uri>() {
                @Override
                public void accept(WebView webView, Uri uri) {
                    handler.handleFallback(uri);
                }
            });
            // Register the handler as mopub://
            messageHandler.registerHandlers("mopub", callbacks);
            succeeded = true;
        }
        return succeeded;
    }

    private void handleFallback(Uri uri) {
        if (uri != null) {
            AdZoneLogger.sharedLogger().warning("MoPubMessageHandler", "Fallback Message on : " + uri.toString());
        } else {
            AdZoneLogger.sharedLogger().warning("MoPubMessageHandler", "Fallback Message on empty Uri");
        }
    }

    private void handleFailLoad(Uri uri) {
        if (uri != null) {
            AdZoneLogger.sharedLogger().warning("MoPubMessageHandler", "Fail load " + uri.toString());
        }
        // Runs even when uri is null, so every failLoad message ends in an E_30401 failure notice.
        this.adRequest.notifyFailure(AdZoneError.E_30401);
    }
}
