package com.renriria.sdk;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

/**
 * Interface encapsulation for an inline banner ad.
 *
 * Intended to be used as an XML layout view.
 */
public class AdZoneView extends FrameLayout {

    private AdZoneViewListener listener;
    private WebView webView;
    private AdRequestListener requestListener;
    private AdZoneExpandableType expandableType = AdZoneExpandableType.BANNER;
    private AdRequest adRequest;

    /**
     * Provides a view for the Banner Ad with an option to override the ad size.
     * <p>
     * When no [AdZoneExpandableType] is given, the size is read from the XML layout attributes.
     * @param context: Android context for the current Activity.
     * @param attrs: An attribute set created from the XML layout.
     * @param expandableType:  Override the ad size read from the layout attributes.
     */
    public AdZoneView(final Context context, final AttributeSet attrs, final AdZoneExpandableType expandableType) {
        // The size is resolved in this order: an explicit argument wins, then the XML attribute,
        // then BANNER. readExpandableType returns null only for a null context.
        super(context, attrs);
        if(expandableType != null) {
            this.expandableType = expandableType;
        } else {
            this.expandableType = readExpandableType(context, attrs);
            if (this.expandableType == null) {
                this.expandableType = AdZoneExpandableType.BANNER;
            }
        }

        // setupView sizes the view from expandableType, so it must run after the type is resolved.
        setupView(context);
    }

    /**
     * Provides a view for the Banner Ad.
     * <p>
     * @param context: Android context for the current Activity .
     */
    public AdZoneView(final Context context) {
        // With no attribute set, the type comes from what readExpandableType yields when the
        // attribute is absent.
        this(context, null);
    }

    /**
     * Provides a view for the Banner Ad.
     * <p>
     * @param context: Android context for the current Activity.
     * @param attrs: An attribute set created from the XML layout.
     */
    public AdZoneView(final Context context, final AttributeSet attrs) {
        this(context, attrs, null);
    }

    /**
     * Sets the ad size to display when attributes are configured programatically.
     *
     * @param expandableType: Supported expandable type, calling this method after {@link #loadAd(String, AdZoneViewListener)} will trigger
     *                           a layout size change and Ad WebView to be resized.
     * @return this object
     */
    public AdZoneView setAdSize(@NonNull final AdZoneExpandableType expandableType) {
        // The WebView always exists after construction, so the resize applies at once. The WebView
        // tag is only written in createAdRequest, so a request that already exists keeps the size
        // it was created with.
        this.expandableType = expandableType;
        adjustSizeToAd();
        return this;
    }

    /**
     * Returns the ad type render specification.
     * @return The supported ad type.
     */
    public AdZoneExpandableType getAdExpandableType() {
        return expandableType;
    }

    /**
     * Fetch an Ad from the server for a given AdUnitId.
     * <p>
     * @param adUnitID: Unique ID for an ad unit.
     * @param listener: Listen for Ad load success or failure. This can be null but we recommend having a listener attached.
     *                  Success is reported through {@link AdZoneViewListener#OnLoaded(AdZoneView)}. Errors are reported
     *                  as an AdZoneError through {@link AdZoneViewListener#OnFailed(AdZoneView, AdZoneError)}.
     */
    public void loadAd(String adUnitID, AdZoneViewListener listener) {
        // A null or empty id fails at once with E_30400. The stored listener and any current
        // request are left untouched.
        if (TextUtils.isEmpty(adUnitID)) {
            if (null != listener) {
                listener.OnFailed(this, AdZoneError.E_30400);
            }
        } else {
            // The old request is cleared before it is replaced, because the new request reuses the
            // same WebView.
            if (null != adRequest) {
                adRequest.clear();
            }

            // The listener is stored before the request is created, so the forwarding
            // requestListener reports to this listener and not the previous one.
            this.listener = listener;
            this.adRequest = createAdRequest(adUnitID);
        }
    }

    /**
     * Display the Ad after successful load request, {@link #loadAd(String, AdZoneViewListener)}.
     *
     * Calling this method before {@code loadAd} will result in an error callback {@link AdZoneViewListener#OnFailed(AdZoneView, AdZoneError)}.
     */
    public void showAd() {
        // Showing with no request, or before it is ready, reports E_30502. With a null listener
        // the failure is silent.
        if (adRequest != null && adRequest.isReadyToShow()) {
            adRequest.Show();
            // The view becomes visible whenever the request was ready, whatever Show() returns.
            setVisibility(View.VISIBLE);
        } else {
            if (null != listener) {
                listener.OnFailed(this, AdZoneError.E_30502);
            }
        }
    }

    /**
     * Clears the current ad request.
     */
    public void clearAd()  {
        // An exception thrown by clear() is turned into an E_30700 callback. The adRequest
        // reference is kept afterwards.
        try  {
            if( adRequest != null ) {
                adRequest.clear();
            }
        } catch (Exception e) {
            if (null != listener) {
                listener.OnFailed(this, AdZoneError.E_30700);
            }
        }
    }

    /**
     * Override from parent class and update visibility status of the ad.
     */
    @Override
    public void onVisibilityChanged(@NonNull View changedView, int visibility) {
        // changedView may be an ancestor. Both INVISIBLE and GONE are reported to the request as
        // not visible.
        if (adRequest != null) {
            if( visibility == View.VISIBLE ) {
                adRequest.setVisibility(true);
            } else {
                adRequest.setVisibility(false);
            }
        }
    }

    /**
     * Overriden method form parent class to receive window focus change events.
     * <p>
     * We notify ad state change by using the {@link AdRequest#notifyWindowFocusChange(boolean)}.
     * @param hasWindowFocus: true if focused, false otherwise.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        AdZoneLogger.sharedLogger().debug("AdZoneView", "AdZoneview window focus changed " + hasWindowFocus);
        if ( adRequest != null ) {
            adRequest.notifyWindowFocusChange(hasWindowFocus);
        }
    }

    /**
     * Creates an expandable ad request for the ad web view.
     *
     * @param adUnitID - Advertisement unit ID.
     * @return - The Expandable ad request instance.
     */
    AdRequest createAdRequest(@NonNull String adUnitID) {
        // The WebView is shared by every request of this view. It is created here only if it is
        // null, which setupView normally prevents.
        if (webView == null) {
            webView = new WebView(getContext());
        }

        // Set webview tag for this ad request
        webView.setTag(R.id.FM_WebViewSize, expandableType);

        // Create ad request.
        return AdZone.createExpandableRequest(webView, adUnitID, requestListener);
    }

    /**
     * Get Ad view listener attached to this ad view
     * @return the listener
     */
    AdZoneViewListener getAdZoneViewListener() {
        return listener;
    }

    /**
     * ensureRequestListener must run before any createAdRequest, because requestListener is handed
     * to the new request.
     */
    private void setupView(Context context) {

        // Setup ad request listener
        ensureRequestListener();

        // Creating the container for Ad
        this.webView = new WebView(context);
        // Sizes are given in dp and converted by truncation. Example: 50 dp at density 2.0 gives
        // 100 px.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = FMSDKUtils.convertToPixels(expandableType.getWidth(), metrics);
        int height = FMSDKUtils.convertToPixels(expandableType.getHeight(), metrics);

        // Update view size based on Ad Expandable type and add Ad content view.
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        // During construction there are usually no layout params yet, so the view fills its parent
        // and only the WebView gets the ad size.
        if(layoutParams == null) {
            layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            layoutParams.width = width;
            layoutParams.height = height;
        }

        setLayoutParams(layoutParams);
        webView.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
        addView(webView);

        setBackgroundColor(Color.TRANSPARENT);
        requestLayout();
    }

    /**
     * Built once. Each callback reads the listener field when the event fires, so loadAd with a
     * new listener redirects later events. A null listener drops them.
     */
    private void ensureRequestListener() {
        if (null == requestListener) {
            requestListener = new AdRequestListener() {
                @Override
                public void OnLoaded(AdRequest adRequest) {
                    if (null != AdZoneView.this.listener) {
                        AdZoneView.this.listener.OnLoaded(AdZoneView.this);
                    }
                }

                @Override
                public void OnFailed(AdRequest adRequest, AdZoneError error) {
                    if (null != AdZoneView.this.listener) {
                        AdZoneView.this.listener.OnFailed(AdZoneView.this, error);
                    }
                }

                @Override
                public void OnClicked(AdRequest adRequest) {
                    if (null != AdZoneView.this.listener) {
                        AdZoneView.this.listener.OnClicked(AdZoneView.this);
                    }
                }

                @Override
                public void OnExpanded(AdRequest adRequest) {
                    if (null != AdZoneView.this.listener) {
                        AdZoneView.this.listener.OnExpanded(AdZoneView.this);
                    }
                }

                @Override
                public void OnCollapsed(AdRequest adRequest) {
                    if (null != AdZoneView.this.listener) {
                        AdZoneView.this.listener.OnCollapsed(AdZoneView.this);
                    }
                }
            };
        }
    }

    /**
     * Both this view and the WebView get the new size. Existing params are changed in place, so
     * their class is kept.
     */
    private void adjustSizeToAd() {
        if (webView != null) {
            AdZoneLogger.sharedLogger().debug("AdZoneView", "Adjust size based on ad size " + expandableType.toString());
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int width = -1;
            int height = -1;
            if(expandableType != null) {
                width = FMSDKUtils.convertToPixels(expandableType.getWidth(), metrics);
                height = FMSDKUtils.convertToPixels(expandableType.getHeight(), metrics);
            }

            ViewGroup.LayoutParams layoutParams = getLayoutParams();
            if(layoutParams == null) {
                layoutParams = new FrameLayout.LayoutParams(width, height);
            } else {
                layoutParams.width = width;
                layoutParams.height = height;
            }

            setLayoutParams(layoutParams);

            // The WebView's own params are resized too, because they were fixed to the old size in
            // setupView.
            layoutParams = webView.getLayoutParams();
            if(layoutParams == null) {
                layoutParams = new RelativeLayout.LayoutParams(width, height);
            } else {
                layoutParams.width = width;
                layoutParams.height = height;
            }
            webView.setLayoutParams(layoutParams);
            requestLayout();
        }
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        updateBounds();
    }

    private void updateBounds() {
        Rect bounds = new Rect();
        bounds.set((int)getX(), (int)getY(), getWidth(), getHeight());
    }

    /**
     * On any read error this logs E_30300 and returns BANNER. A missing attribute reads as 0
     * before it is mapped.
     */
    private AdZoneExpandableType readExpandableType(Context context, AttributeSet attrs) {
        AdZoneExpandableType type = AdZoneExpandableType.BANNER;
        if (context == null) {
            return null;
        }

        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.AdZoneExpandable,
                0, 0);

        try {
            int expandableID = a.getInteger(R.styleable.AdZoneExpandable_expandableType,0);
            type = AdZoneExpandableType.expandableTypeFromInt(expandableID);
        } catch (Exception ex) {
            AdZoneLogger.sharedLogger().error("AdZoneView", AdZoneError.E_30300.toString() + " " + "Encountered issues while reading expandable type from UI layouts ");
        } finally {
            // recycle() always runs, so the TypedArray is returned even when the mapping throws.
            a.recycle();
        }
        return type;
    }

    //region Test Methods
    @VisibleForTesting(otherwise = VisibleForTesting.NONE)
    WebView getAdWebView() {
        return webView;
    }

    /**
     * Test method for checking the presence of request listener.
     * @return The adRequestListener event.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.NONE)
    AdRequestListener getAdRequestListener() {
        return requestListener;
    }

    @VisibleForTesting(otherwise = VisibleForTesting.NONE)
    public AdRequest getExpandableRequest() {
        return adRequest;
    }
    //endregion

 }
