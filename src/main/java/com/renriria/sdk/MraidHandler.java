/*
 * Connects MRAID creatives in a web view to native behaviour for one ad request. register creates
 * an MraidBridge and a single handler, and stores the handler in the ad view's tag so the
 * script-injection callback can find it. It then maps "mraid" hosts to handler methods and adds a
 * page-load listener. On page load the handler either renders a preloaded ad or sends default
 * state, sizes, placement, ready and viewable events to the bridge. Expand moves the web view from
 * its parent into a full-screen container with a close button; closeExpanded and reset put it back
 * using the parent and layout saved on the first expand.
 */
package com.renriria.sdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.annotation.VisibleForTesting;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Map;

/**
 * Implement the handler for MRAID Ads
 */
class MraidHandler {

    /**
     * Carries state, size and event updates to the creative's script; its isInterstitial flag
     * picks the interstitial or inline branch in close, expand and size handling.
     */
    private MraidBridge bridge;
    private ViewGroup parentView;
    private Activity activity;
    private AdRequest adRequest;
    private OrientationController orientationController;
    /**
     * Full-screen container, non-null from an expand until closeExpanded or reset clears it; while
     * it is non-null, further expands skip saveOriginalLayout.
     */
    private RelativeLayout expandedContainer;
    /**
     * parentView and originalLayoutParams are captured just before the first expand and put back
     * by closeExpanded.
     */
    private ViewGroup.LayoutParams originalLayoutParams;
    /**
     * Set to true by the /mraid.js injection callback in registerMraidScript; handlePageLoad only
     * logs when it is still false and does not stop.
     */
    private boolean bridgeLoaded; // indicates if we received Mraid bridge
    /**
     * Five-second countdown started on expand that calls enableCloseButton when it finishes;
     * closeExpanded and reset cancel it.
     */
    private CountDownTimer closeButtonTimer;
    /**
     * Last shouldUseCustomClose value parsed; when true, the native close button is hidden.
     */
    private boolean useCustomClose = false;
    /**
     * Host of an open call whose completion is deferred; onAdViewFocusChanged reports it and
     * clears it, and reset clears it too.
     */
    private String lastOpenedHost = null;

    /**
     * activity and the orientation controller are set only when the ad view's context is an
     * Activity. Otherwise orientationController stays null and setOrientationProperties always
     * reports an error.
     */
    private MraidHandler(@NonNull MraidBridge bridge, @NonNull final AdRequest adRequest) {
        this.bridge = bridge;
        this.adRequest = adRequest;

        if (this.adRequest.getAdView().getContext() instanceof Activity) {
            this.activity = (Activity) this.adRequest.getAdView().getContext();
            this.orientationController = new OrientationController(this.activity, bridge.isInterstitial());
        } else {
            this.orientationController = null;
        }
        this.bridgeLoaded = false;
    }

    /**
     * Returns false and registers nothing when either argument is null.
     */
    static boolean register(MessageHandler messageHandler, AdRequest adRequest) {
        boolean succeeded = false;
        if (messageHandler == null) {
            AdZoneLogger.sharedLogger().info("MRAIDMessageHandler", "Failed to register MRAID handler, empty message handler.");
        } else if (adRequest == null) {
            AdZoneLogger.sharedLogger().info("MRAIDMessageHandler", "Failed to register Fractional handler, empty ad request.");
        } else {
            // The bridge is interstitial when MessageHandler classified the request as
            // INTERSTITIAL or REWARDED.
            final MraidBridge bridge = new MraidBridge(adRequest.adView, messageHandler.getInterstitial());

            final MraidHandler handler = new MraidHandler(bridge, adRequest);
            // Attach the MRAID handler to the ad view for later extraction from the webviews
            adRequest.adView.setTag(R.id.FM_MRAIDHandler, handler);

            // Initialize the mraid mapping
            final Map<String, PairCallback> callbacks = new HashMap<>();
            callbacks.put("usecustomclose", new PairCallback<WebView, Uri>() {
                @Override
                public void accept(WebView webView, Uri uri) {
                    handler.handleUseCustomClose(webView, uri);
                }
            });
            callbacks.put("close", new PairCallback<WebView, Uri>() {
                @Override
                public void accept(WebView webView, Uri uri) {
                    handler.handleClose(webView, uri);
                }
            });
            callbacks.put("open", new PairCallback<WebView, Uri>() {
                @Override
                public void accept(WebView webView, Uri uri) {
                    handler.handleOpen(webView, uri);
                }
            });
            callbacks.put("expand", new PairCallback<WebView, Uri>() {
                @Override
                public void accept(WebView webView, Uri uri) {
                    handler.handleExpand(webView, uri);
                }
            });
            callbacks.put("playVideo", new PairCallback<WebView, Uri>() {
                @Override
                public void accept(WebView webView, Uri uri) {
                    handler.handlePlayVideo(uri);
                }
            });
            callbacks.put("storePicture", new PairCallback<WebView, Uri>() {
                @Override
                public void accept(WebView webView, Uri uri) {
                    handler.handleStorePicture(uri);
                }
            });
            callbacks.put("createCalendarEvent", new PairCallback<WebView, Uri>() {
                @Override
                public void accept(WebView webView, Uri uri) {
                    handler.handleCreateCalendarEvent(uri);
                }
            });
            // Catch-all for hosts with no exact key, reached through the "*" lookup in
            // MessageHandler.dispatch.
            callbacks.put("*", new PairCallback<WebView, Uri>() {
                @Override
                public void accept(WebView webView, Uri uri) {
                    handler.handleUnknownMessage(uri);
                }
            });
            callbacks.put("setOrientationProperties", new PairCallback<WebView, Uri>() {
                @Override
                public void accept(WebView webView, Uri uri) {
                    handler.handleSetOrientationProperties(uri);
                }
            });

            // Replaces any map already registered under "mraid".
            messageHandler.registerHandlers("mraid", callbacks);

            // Called from MessageHandler.notifyPageLoaded on every page load, after any listeners
            // added earlier.
            messageHandler.addPageLoadListener(new PairCallback<WebView, Uri>() {
                @RequiresApi(api = Build.VERSION_CODES.KITKAT)
                @Override
                public void accept(WebView webView, Uri uri) {
                    AdZoneLogger.sharedLogger().debug("MRAIDMessageHandler", "Page Loaded for MRAID message handler " + uri);
                    handler.handlePageLoad(webView, uri);
                }
            });

            succeeded = true;
        }
        return succeeded;
    }

    /**
     * Returns false only for a null web view. A request still in PRELOAD is handed to renderAd and
     * the bridge receives no events on that path. Any other state sends, in order: state
     * "default", screen size, placement type, the ready event and viewable true.
     */
    private boolean handlePageLoad(WebView webView, Uri uri) {
        boolean succeeded = true;
        AdZoneLogger.sharedLogger().debug("MRAIDMessageHandler", "handlePageLoad for Ad " + uri + ", ");
        if (webView == null) {
            AdZoneLogger.sharedLogger().error("MRAIDMessageHandler", "Failed to load page on empty Ad view ");
            succeeded = false;
        } else {
            // Milliseconds since the creative load started; each page load overwrites the value.
            adRequest.timeToLoadCreativeIntoWebview = System.currentTimeMillis() - adRequest.getCreativeLoadStartTime();
            AdZoneLogger.sharedLogger().debug("MRAIDMessageHandler", "Metrics: time to load creative into webview " + adRequest.timeToLoadCreativeIntoWebview + " milliseconds.");
            if (adRequest.getAdRequestState() == AdRequest.AdZoneAdRequestState.PRELOAD) {
                adRequest.renderAd();
            } else {
                if (!bridgeLoaded) {
                    AdZoneLogger.sharedLogger().debug("MRAIDMessageHandler", "Mraid bridge loaded from webview cache.");
                }
                // Notify the state has changed to default
                bridge.setState("default");
                // isInDefaultState, reset and closeExpanded read this tag to tell default from
                // expanded.
                webView.setTag(R.id.FM_MRAIDState, AdState.DEFAULT);
                // notify the mraid bridge of the screen size
                try {
                    int width;
                    int height;

                    // Size comes from the whole display, not the ad view, converted from pixels to
                    // dips before notifySizeChange.
                    DisplayMetrics metrics = webView.getContext().getResources().getDisplayMetrics();
                    width = FMSDKUtils.convertToDips(metrics.widthPixels, metrics);
                    height = FMSDKUtils.convertToDips(metrics.heightPixels, metrics);
                    notifySizeChange(width, height);

                } catch (Exception e) {
                    // A size failure is only logged; the placement, ready and viewable steps below
                    // still run.
                    AdZoneLogger.sharedLogger().error("MRAIDMessageHandler", AdZoneError.E_30604.toString() + " Failed to notify on screen size " + e.getLocalizedMessage());
                }
                bridge.setPlacementType();
                bridge.fireReadyEvent();

                // Set viewability
                bridge.setViewable(true);
                // Milliseconds since the display start time recorded on the request.
                adRequest.timeToDisplayAd = System.currentTimeMillis() - adRequest.getDisplayStartTime();
                AdZoneLogger.sharedLogger().debug("MRAIDMessageHandler", "Metrics: time to Show Ad " + adRequest.timeToDisplayAd + " milliseconds.");
            }
        }
        return succeeded;
    }

    /**
     * Register the Script resource handler to inject MRAID system when needed
     *
     * @param resourceHandler handler that serves the injected script
     * @return true if the injection was registered
     */
    static boolean registerMraidScript(ResourceHandler resourceHandler) {
        // Returns false only for a null resourceHandler. The callback runs each time the resource
        // handler builds a response for the /mraid.js path, marking the tagged handler's bridge as
        // loaded.
        boolean succeeded = false;
        if (resourceHandler != null) {
            resourceHandler.addInjection("/mraid.js", R.raw.mraid, new ValueCallback<WebView>() {
                @Override
                public void onReceiveValue(WebView webView) {
                    markBridgeLoaded(webView);
                }

                public void markBridgeLoaded(WebView webView) {
                    try {
                        // register sets this tag on the ad view; a web view without it yields
                        // null, and the failing field write is caught and logged.
                        final MraidHandler handler = (MraidHandler) webView.getTag(R.id.FM_MRAIDHandler);
                        handler.bridgeLoaded = true;
                        AdZoneLogger.sharedLogger().debug("MRAIDMessageHandler", "mraid bridge available.");
                    } catch (Exception e) {
                        AdZoneLogger.sharedLogger().error("MRAIDMessageHandler", "Failed to notify mraid injection " + e.toString());
                    }
                }
            });
            succeeded = true;
        }
        return succeeded;
    }

    void setViewable(boolean isViewable) {
        bridge.setViewable(isViewable);
    }

    /**
     * Collapses an expanded ad and cancels the timer. If a step throws, for example when adView is
     * null, the rest of the try is skipped. The container and saved layout are dropped
     * either way.
     */
    void reset() {
        try {
            WebView webView = adRequest.adView;
            // Collapses only when tagged EXPANDED; closeExpanded also requires isInDefaultState
            // and a live container before it changes anything.
            if (((AdState) webView.getTag(R.id.FM_MRAIDState)) == AdState.EXPANDED) {
                closeExpanded(webView);
            }
            // Dropping the pending host makes the next focus gain report "open" instead of a stale
            // host.
            lastOpenedHost = null;
            if (closeButtonTimer != null) {
                closeButtonTimer.cancel();
                closeButtonTimer = null;
            }
        } catch (Exception e) {
            AdZoneLogger.sharedLogger().error("MRAIDMessageHandler", AdZoneError.E_30700 + " Failed to clear close button timer, " + e.getMessage());
        }

        if (expandedContainer != null) {
            this.expandedContainer = null;
        }
        // parentView is kept, but the next expand overwrites it because expandedContainer is now
        // null.
        this.originalLayoutParams = null;
    }

    boolean getUseCustomClose() {
        return useCustomClose;
    }

    /**
     * Start the timer that enables the close button after a delay.
     * @return true if the timer started
     */
    boolean startCloseButtonTimer() {
        // Returns false without starting when isInDefaultState is false, for example an expandable
        // view still tagged DEFAULT. Any running timer is cancelled first, so at most one is
        // active.
        boolean succeeded = false;

        if (isInDefaultState(adRequest.adView)) {
                if (closeButtonTimer != null) {
                    closeButtonTimer.cancel();
                }
                // 5000 ms with 625 ms ticks gives eight ticks that do nothing; only onFinish acts.
                final long startTime = 5000;
                final long interval = 625;
                closeButtonTimer = new CountDownTimer(startTime, interval) {
                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
                    @Override
                    public void onFinish() {
                        // enableCloseButton checks the state again when the timer fires, not when
                        // it was started.
                        MraidHandler.this.enableCloseButton();
                    }
                }.start();
                succeeded = true;
        }
        return succeeded;
    }

    /**
     * Returns true only when enableClose was called. Rewarded ads never get the close button here,
     * and any exception is logged and returns false.
     */
    private boolean enableCloseButton() {
        boolean succeeded = false;
        try {
            if (isInDefaultState(adRequest.adView)) {
                if (adRequest.getAdType() == AdRequest.AdType.REWARDED) {
                    AdZoneLogger.sharedLogger().debug("MRAIDMessageHandler", "Delay displaying Close button for rewarded Ad.");
                } else {
                    adRequest.enableClose();
                    succeeded = true;
                }
            }
        } catch (Exception e) {
            AdZoneLogger.sharedLogger().error("MRAIDMessageHandler", "Failed to enable close button " + e.getMessage());
        }

        return succeeded;
    }

    /**
     * Returns false without touching the bridge when the request or its ad view is null.
     * Interstitials report the given size everywhere. Inline ads keep screen and max size at the
     * given size but use the ad view's own width and height for position and size change. For
     * example, a 360x640 display with a 320x50 view at (20, 100) gives screen and max 360x640,
     * position (20, 100, 320, 50) and size change 320x50.
     */
    boolean notifySizeChange(int width, int height) {
        boolean succeeded = true;
        if (this.adRequest == null || this.adRequest.adView == null) {
            succeeded = false;
        } else {
            AdZoneLogger.sharedLogger().debug("MRAIDMessageHandler", "Notify mraid bridge for size change  Weight = " + width + " Height = " + height);
            // After the call, index 0 holds the view's x and index 1 its y on screen.
            int[] location = new int[2];
            adRequest.adView.getLocationOnScreen(location);
            if (bridge.isInterstitial()) {
                bridge.setScreenSize(width, height);
                bridge.setMaxSize(width, height);
                bridge.setDefaultPosition(location[0], location[1], width, height);
                bridge.setCurrentPosition(location[0], location[1], width, height);
                bridge.notifySizeChange(width, height);
            } else {
                bridge.setScreenSize(width, height);
                bridge.setMaxSize(width, height);
                bridge.setCurrentPosition(location[0], location[1], adRequest.adView.getWidth(), adRequest.adView.getHeight());
                bridge.setDefaultPosition(location[0], location[1], adRequest.adView.getWidth(), adRequest.adView.getHeight());
                bridge.notifySizeChange(adRequest.adView.getWidth(), adRequest.adView.getHeight());
            }
        }
        return succeeded;
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    static boolean isInDefaultState(WebView webView) {
        boolean inDefault = false;
        if (webView != null) {
            // True when the webview has no expandable size tag, or when it is in the expanded state
            AdZoneExpandableType expandableSize = (AdZoneExpandableType) webView.getTag(R.id.FM_WebViewSize);
            AdState adState = (AdState) webView.getTag(R.id.FM_MRAIDState);
            inDefault = (expandableSize == null || adState == AdState.EXPANDED);
        }
        return inDefault;
    }

    /**
     * Close the interstitial activity, or collapse the ad if it is not an interstitial.
     * @param webView webview holding the Ad
     * @param uri Uri of the call
     */
    private void handleClose(WebView webView, Uri uri) {
        // Interstitials set the bridge state to hidden and finish the hosting Activity, and send
        // no completion on this path.
        if (bridge.isInterstitial()) {
            AdZoneLogger.sharedLogger().debug("MRAIDMessageHandler", "Closing full screen Ad.");
            try {

                bridge.setState(AdState.HIDDEN.toString());
                if (webView.getContext() instanceof Activity){
                    ((Activity) webView.getContext()).finish();
                }
            } catch (Exception e) {
                AdZoneLogger.sharedLogger().error("MRAIDMessageHandler", AdZoneError.E_30604.toString() + " Failed to close Interstitial Activity.");
            }
        } else {
            // closeExpanded changes nothing unless the view is expanded with a container;
            // completion is sent either way.
            closeExpanded(webView);
            bridge.notifyNativeCallComplete(uri.getHost());
        }
    }

    /**
     * Handle mraid open on the Ad; the url is opened only if the call is allowed by a user touch.
     * @param webView webview holding the Ad
     * @param uri Uri of the call
     */
    private void handleOpen(WebView webView, Uri uri) {
        try {
            // If the Ad view is empty, or there is no user touch associated with Ad, reject the call.
            if (webView == null || !isAllowedByTouch(uri)) {
                AdZoneLogger.sharedLogger().debug("MRAIDMessageHandler", "mraid://open initiated without user touch, rejecting mraid command");
                bridge.notifyNativeCallComplete(uri.getHost());
            } else {
                // Open
                adRequest.openUriFromAd(Uri.parse(uri.getQueryParameter("url")));
                // once complete, we should call notifyNativeCallComplete, this is done on focus event
                lastOpenedHost = uri.getHost();
            }
        } catch (Exception e) {
            AdZoneLogger.sharedLogger().error("MRAIDMessageHandler", "Failed to exeute Mraid open command with error message, " + e.toString());
            // Sends an error for "open" and then completion for the call's host.
            bridge.notifyError("Failed to execute Mraid command ", "open");
            bridge.notifyNativeCallComplete(uri.getHost());
        }
    }

    /**
     * Add a shaded expandable container as a full screen and add the Ad web view to it
     * @param webView webview holding the Ad
     * @param uri Uri of the call
     */
    private void handleExpand(final WebView webView, final Uri uri) {
        // Interstitials get completion and then an error; nothing is moved.
        if (this.bridge.isInterstitial()) {
            // mraid://expand is not allowed in Interstitial ads.
            this.bridge.notifyNativeCallComplete(uri.getHost());
            this.bridge.notifyError("Cannot expand an Interstitial", "expand");
        } else {
            if (uri.getQueryParameter("url") != null) {
            }

            // Fails when the web view is null or its context is not an Activity; in that case only
            // completion and an error are sent.
            if (moveToExpandedContainer(webView)) {
                // This is a one part expand
                adRequest.getCloseButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleClose(webView, uri);
                    }
                });
                // Only shouldUseCustomClose=true hides the native close; a missing or different
                // value shows it.
                useCustomClose = parseUseCustomClose(uri);
                // allow for native close buttons if custom close is not true.
                adRequest.setNativeCloseVisible(!useCustomClose);
                bridge.setState(AdState.EXPANDED.toString());
                // The EXPANDED tag makes isInDefaultState true, which startCloseButtonTimer below
                // requires in order to start.
                webView.setTag(R.id.FM_MRAIDState, AdState.EXPANDED);
                bridge.notifyNativeCallComplete(uri.getHost());
                DisplayMetrics metrics = webView.getResources().getDisplayMetrics();
                // Viewport is the full display in dips at the origin, matching the full-screen
                // container.
                bridge.updateViewport(0, 0, FMSDKUtils.convertToDips(metrics.widthPixels, metrics), FMSDKUtils.convertToDips(metrics.heightPixels, metrics));
                // Close stays disabled until the five-second timer ends, and rewarded ads are not
                // re-enabled by it.
                adRequest.disableClose();
                startCloseButtonTimer();
                webView.requestFocus();
                if (adRequest.adRequestListener != null) {
                    adRequest.adRequestListener.OnExpanded(adRequest);
                }
            } else {
                // Notify a failure situation,
                bridge.notifyNativeCallComplete(uri.getHost());
                bridge.notifyError("Failed to expand Ad ", "expand");
            }
        }
    }

    /**
     * Logs the url parameter and reports completion; nothing else is done for playVideo.
     */
    private void handlePlayVideo(Uri uri) {
        AdZoneLogger.sharedLogger().debug("MRAIDMessageHandler", "playVideo - url = " + uri.getQueryParameter("url"));
        bridge.notifyNativeCallComplete(uri.getHost());
    }

    /**
     * Logs the url parameter and reports completion; nothing else is done for storePicture.
     */
    private void handleStorePicture(Uri uri) {
        AdZoneLogger.sharedLogger().debug("MRAIDMessageHandler", "storePicture - url = " + uri.getQueryParameter("url"));
        bridge.notifyNativeCallComplete(uri.getHost());
    }

    /**
     * Logs the url parameter and reports completion; nothing else is done for createCalendarEvent.
     */
    private void handleCreateCalendarEvent(Uri uri) {
        AdZoneLogger.sharedLogger().debug("MRAIDMessageHandler", "createCalendarEvent - url = " + uri.getQueryParameter("url"));
        bridge.notifyNativeCallComplete(uri.getHost());
    }

    private void handleUnknownMessage(Uri uri) {
        AdZoneLogger.sharedLogger().warning("MRAIDMessageHandler", "Unknown Message: " + uri.toString());
        bridge.notifyNativeCallComplete(uri.getHost());
    }

    private void handleSetOrientationProperties(Uri uri) {
        AdZoneLogger.sharedLogger().debug("MRAIDMessageHandler", "setOrientationProperties: " + uri.toString());
        // An error is sent when the view is not in default state, when there is no controller
        // (non-Activity context) or when the controller rejects the values; completion follows in
        // every case.
        if (!isInDefaultState(this.adRequest.getAdView()) || this.orientationController == null || !this.orientationController.setOrientation(parseAllowOrientationChange(uri), parseForceOrientation(uri))) {
            this.bridge.notifyError("failed to execute setOrientation", uri.toString());
        }
        // Clear loading indicator
        this.bridge.notifyNativeCallComplete(uri.getHost());
    }

    /**
     * A null uri is only logged, with no completion. The parsed flag is always stored, but native
     * close visibility changes only while isInDefaultState holds; handleExpand parses its own uri
     * again.
     */
    private void handleUseCustomClose(WebView webView, Uri uri) {
        if (uri == null) {
            AdZoneLogger.sharedLogger().error("MRAIDMessageHandler", AdZoneError.E_30604 + " Failed to execute useCustomCloseMessage, empty command");
        } else {
            try {
                useCustomClose = parseUseCustomClose(uri);

                if (isInDefaultState(webView)) {
                    adRequest.setNativeCloseVisible(!useCustomClose);
                }

                bridge.notifyNativeCallComplete(uri.getHost());
            } catch (Exception e) {
                AdZoneLogger.sharedLogger().error("MRAIDMessageHandler", AdZoneError.E_30604 + " Failed to execute useCustomCloseMessage command " + e.getMessage());
                bridge.notifyError("Failed to execute use custom close ", uri.getHost());
            }
        }
    }

    /**
     * Handle focus changes on ad view (WebView)
     * This is used to detect remove focus of an open url, and to notify mraid that a user provoked call is completed
     * @param isFocused whether the ad view gained focus
     */
    protected void onAdViewFocusChanged(boolean isFocused) {
        // Losing focus does nothing. Each gain sends exactly one completion, for lastOpenedHost or
        // for "open" when none is pending, and then clears the host.
        AdZoneLogger.sharedLogger().debug("MRAIDMessageHandler", "Ad view focus changed " + isFocused);
        if (isFocused) {
            if (lastOpenedHost == null) {
                // Notify open host.
                this.bridge.notifyNativeCallComplete("open");
            } else {
                this.bridge.notifyNativeCallComplete(lastOpenedHost);
            }
            lastOpenedHost = null;
        }
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    boolean parseUseCustomClose(Uri uri) {
        // Only the exact string "true" counts; "TRUE", "1" or a missing parameter give false.
        boolean shouldUseCustomCloses = false;
        if (uri != null) {
            // Detect if we are to use the custom close
            String uriStringUseCustomClose = uri.getQueryParameter("shouldUseCustomClose");
            shouldUseCustomCloses = (uriStringUseCustomClose != null && uriStringUseCustomClose.equals("true"));
        }
        return shouldUseCustomCloses;
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    boolean parseAllowOrientationChange(Uri uri) {
        // Only the exact string "true" counts; any other value or a missing parameter gives false.
        boolean allowOrientationChange = false;
        if (uri != null) {
            // Detect if orientation changes are allowed
            String allowOrientationChangeValue = uri.getQueryParameter("allowOrientationChange");
            allowOrientationChange = (allowOrientationChangeValue != null && allowOrientationChangeValue.equals("true"));
        }
        return allowOrientationChange;
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    Orientation parseForceOrientation(Uri uri) {
        // A null uri gives NONE; otherwise the raw parameter, which may be null, is passed to
        // Orientation.parse.
        Orientation forceOrientation;
        if (uri == null) {
            forceOrientation = Orientation.NONE;
        } else {
            String orientationValue = uri.getQueryParameter("forceOrientation");
            forceOrientation = Orientation.NONE.parse(orientationValue);
        }

        return forceOrientation;
    }

    /**
     * A null web view leaves the saved values unchanged; moveToExpandedContainer calls this only
     * when no container exists.
     */
    private void saveOriginalLayout(WebView webView) {
        if (webView != null) {
            this.parentView = (ViewGroup) webView.getParent();
            this.originalLayoutParams = webView.getLayoutParams();
        }
    }

    /**
     * Reuses an existing container after clearing its children and detaching it, so it can be
     * added to the content root again. It is always reset to full size, light grey and visible.
     */
    private void prepareExpandedContainer(Context context) {
        if (this.expandedContainer == null) {
            this.expandedContainer = new RelativeLayout(context);

        } else {
            this.expandedContainer.removeAllViews();

            if (this.expandedContainer.getParent() != null) {
                ((ViewGroup) this.expandedContainer.getParent()).removeView(this.expandedContainer);
            }
        }
        this.expandedContainer.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        this.expandedContainer.setBackgroundColor(Color.LTGRAY);
        this.expandedContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Detaches the close button and then gives it top-right alignment with the same margin on
     * every side. Its size comes from dimension resources in pixels, truncated to int.
     */
    void layoutCloseButton(Context context) {
        adRequest.detachCloseButton();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                (int) context.getResources().getDimension(R.dimen.closeButtonWidth),
                (int) context.getResources().getDimension(R.dimen.closeButtonHeight));
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        // margin around the close button
        int margin = (int) context.getResources().getDimension(R.dimen.closeButtonMargin);
        params.setMargins(margin, margin, margin, margin);
        adRequest.getCloseButton().setLayoutParams(params);
    }

    /**
     * Returns false without touching any view unless the context is an Activity. Steps: save
     * layout (first expand only), detach from parent, prepare the container, place the close
     * button, attach the container to the content root, then add the web view and the close button
     * last so the button is drawn on top.
     */
    private boolean moveToExpandedContainer(WebView webView) {
        boolean succeeded = false;
        if (webView != null && webView.getContext() instanceof Activity) {
            // An expand while the container is up keeps what the first expand saved.
            if (this.expandedContainer == null) {
                this.saveOriginalLayout(webView);
            }
            if (this.parentView != null) {
                this.parentView.removeView(webView);
            }

            this.prepareExpandedContainer(webView.getContext());

            this.layoutCloseButton(webView.getContext());

            AdZoneLogger.sharedLogger().debug("MRAIDMessageHandler", "mraid:expand Adding Ad to expanded container");
            // closeExpanded later uses this activity to find the content root and remove the
            // container.
            activity = (Activity) webView.getContext();
            ((ViewGroup) (activity.findViewById(android.R.id.content))).addView(this.expandedContainer);
            // Fit the web view to the whole size of the container

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            layoutParams.topMargin = 0;
            layoutParams.leftMargin = 0;
            webView.setVisibility(View.VISIBLE);
            webView.setLayoutParams(layoutParams);

            // Add the ad view to the expanded container
            this.expandedContainer.addView(webView);

            // add the close button after Ad content
            this.expandedContainer.addView(adRequest.getCloseButton());
            succeeded = true;
        }

        return succeeded;
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    boolean closeExpanded(WebView webView) {
        boolean succeeded = false;
        try {
            AdZoneLogger.sharedLogger().debug("MRAIDMessageHandler", "Closing expanded view ");
            if (MraidHandler.isInDefaultState(webView) && expandedContainer != null) {
                if (closeButtonTimer != null) {
                    closeButtonTimer.cancel();
                }
                if (this.orientationController != null && this.orientationController.getSavedOrientation() != null) {
                    orientationController.resetOrientation();
                }

                ViewGroup contentView = activity.findViewById(android.R.id.content);
                if (contentView != null) {
                    contentView.removeView(expandedContainer);
                }
                expandedContainer.removeView(webView);
                // Both the passed view and the request's ad view are removed, then any remaining
                // children, including the close button.
                expandedContainer.removeView(adRequest.getAdView());
                expandedContainer.removeAllViews();
                expandedContainer = null;
                adRequest.detachCloseButton();

                // return the Ad to its original parent and visibility
                if (originalLayoutParams != null) {
                    webView.setLayoutParams(originalLayoutParams);
                    webView.setVisibility(View.VISIBLE);
                }
                if (parentView != null) {
                    // Re-adds the view to the parent captured on the first expand, with the params
                    // captured then.
                    parentView.addView(webView, originalLayoutParams);
                }
                //notify state and event change
                bridge.setState("default");
                // For an expandable view this DEFAULT tag makes isInDefaultState false again, so a
                // later close-button timer or enableCloseButton does nothing.
                webView.setTag(R.id.FM_MRAIDState, AdState.DEFAULT);
                if (adRequest.adRequestListener != null) {
                    adRequest.adRequestListener.OnCollapsed(adRequest);
                }
                succeeded = true;
            }
        } catch (Exception e) {
            AdZoneLogger.sharedLogger().error("MRAIDMessageHandler", AdZoneError.E_30604 + " Failed while closing expanded view " + e.getMessage());
        }
        return succeeded;
    }

    boolean isAllowedByTouch(Uri uri) {
        if (uri == null) {
            return false;
        } else if (uri.getHost().equalsIgnoreCase("open")) {
            return adRequest.hasDetectedTouch();
        } else {
            return true;
        }
    }
}
