package com.renriria.sdk;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Intercept specific resource loads to the web view
 * Load MRAID system js on the system
 */
class ResourceHandler {

    // key is the URI path, values is the resource Id
    private Map<String, Integer> rawResourceIds;
    /**
     * Keyed by the same path as rawResourceIds. The callback runs on each interception of that
     * path.
     */
    private Map<String, ValueCallback<WebView>> injectionCallbacks;// callback to call before reading resource Ids.


    /**
     * Every ResourceHandler serves /mraid.js, because the MRAID injection is registered here.
     */
    ResourceHandler() {
        // Allocate resources
        this.rawResourceIds = new HashMap<>();
        this.injectionCallbacks = new HashMap<>();

        // Register handler
        MraidHandler.registerMraidScript(this);
    }


    /**
     * If the url is in the injection list, return a {@link WebResourceResponse}
     * with the javascript content, Otherwise null
     *
     * @param url url being loaded
     * @return the injected response, or null
     */
    WebResourceResponse interceptUrl(WebView webView, final String url) {
        // A null return lets the web view load the url normally. Matching is on the path only, so
        // any host or query with a registered path is served.
        WebResourceResponse response = null;
        if (url != null) {
            Uri uri = Uri.parse(url);
            if (rawResourceIds.containsKey(uri.getPath())) {
                response = buildResponse(webView, uri.getPath());
            }
        }

        return response;
    }

    /**
     * A null web view returns null without running the callback. Otherwise the callback runs
     * before the response is handed back, and the opened stream is passed to the response.
     */
    private WebResourceResponse buildResponse(WebView webView, String path) {
        WebResourceResponse response;
        if (webView == null) {
            response = null;
        } else {
            Resources resources = webView.getResources();
            InputStream inputStream = resources.openRawResource(rawResourceIds.get(path));
            // Call if there is a call back
            if (injectionCallbacks.containsKey(path)) {
                injectionCallbacks.get(path).onReceiveValue(webView);
            }


            response = new WebResourceResponse("text/javascript", "UTF-8", inputStream);
        }
        return response;
    }

    /**
     * Same path matching as interceptUrl, for request objects available from API 21.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    WebResourceResponse interceptRequest(WebView webView, WebResourceRequest request) {
        WebResourceResponse response = null;
        if (request != null) {
            Uri uri = request.getUrl();
            if (rawResourceIds.containsKey(uri.getPath())) {
                response = buildResponse(webView, uri.getPath());
            }
        }
        return response;
    }

    /**
     * A repeated path replaces the resource id. A null callback leaves any earlier callback for
     * that path in place.
     */
    void addInjection(String targetPath, int rawResourceId, ValueCallback<WebView> callback) {
        AdZoneLogger.sharedLogger().debug("AdZoneResourceHandler", "Adding injection target " + targetPath + " - " + rawResourceId);
        rawResourceIds.put(targetPath, rawResourceId);
        if (callback != null) {
            injectionCallbacks.put(targetPath, callback);
        }
    }
}
