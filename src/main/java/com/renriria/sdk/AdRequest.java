package com.renriria.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.UUID;

/**
 * Base of every ad request: fetches the creative of an ad unit from the ad server, loads it into
 * the ad web view and reports to its listener.
 */
public abstract class AdRequest {

    /**
     * Kind of ad; subclasses set it after the constructor has run.
     */
    public enum AdType {
        INTERSTITIAL, REWARDED, EXPANDABLE
    }

    /**
     * Life cycle of a request.
     */
    public enum AdZoneAdRequestState {
        LOADING, PRELOAD, READYTOSHOW, SHOWN, FAILED, CLEARED
    }

    AdType adType;
    WebView adView;
    WeakReference<Context> mContext;
    ImageView closeImageButton;
    String adZoneAdResponse;
    AdZoneAdRequestState adRequestState = AdZoneAdRequestState.LOADING;
    AdRequestListener adRequestListener;
    long timeToDisplayAd;
    long timeToLoadCreativeIntoWebview;

    private final String adUnitId;
    private final String identifier = UUID.randomUUID().toString();
    private long creativeLoadStartTime;
    private boolean closeEnabled = false;
    private boolean nativeCloseVisible = true;
    private boolean touchDetected = false;
    private View.OnLayoutChangeListener orientationListener;

    /**
     * Keeps the view, the listener and the view's context (weakly), and registers the request so
     * that it can be found by its identifier.
     */
    AdRequest(WebView adView, String adUnitId, AdRequestListener listener) {
        this.adView = adView;
        this.adUnitId = adUnitId;
        this.adRequestListener = listener;
        this.mContext = new WeakReference<>(adView.getContext());
        AdZone.registerRequest(this);
    }

    /**
     * Shows the ad.
     * @return true if the ad is being shown.
     */
    public abstract boolean Show();

    /**
     * Renders the fetched creative, adZoneAdResponse.
     */
    protected abstract void renderAd();

    public AdType getAdType() {
        return adType;
    }

    public AdZoneAdRequestState getAdRequestState() {
        return adRequestState;
    }

    public String getIdentifier() {
        return identifier;
    }

    void changeState(AdZoneAdRequestState state) {
        AdZoneLogger.sharedLogger().debug("AdRequest", "Ad request " + identifier + " state " + adRequestState + " -> " + state);
        adRequestState = state;
    }

    /**
     * Fetches the creative for the ad unit; a fetch that fails reports E_30403. An answer that comes
     * after the request has left LOADING is dropped.
     */
    void requestAd() {
        changeState(AdZoneAdRequestState.LOADING);
        String url = getAdServerUri().buildUpon()
                .appendQueryParameter("adUnitId", adUnitId)
                .appendQueryParameter("advertisingId", IDFA.get())
                .build().toString();
        NetworkConnector.getNetworkResponse(url, new NetworkConnector.ResponseHandler() {
            @Override
            public void onResult(boolean status, String result) {
                if (adRequestState != AdZoneAdRequestState.LOADING) {
                    AdZoneLogger.sharedLogger().debug("AdRequest", "Dropping ad response in state " + adRequestState);
                } else if (status) {
                    adZoneAdResponse = result;
                    renderAd();
                } else {
                    AdZoneLogger.sharedLogger().error("AdRequest", AdZoneError.E_30403 + " Failed to obtain ad for ad unit " + adUnitId);
                    notifyFailure(AdZoneError.E_30403);
                }
            }
        });
    }

    /**
     * The "server.url" setting when it is set, else the host and path read at start.
     */
    private Uri getAdServerUri() {
        AdZoneConfigurations configurations = AdZoneConfigurations.sharedConfigurations();
        if (configurations.getCustomServerParams().containsKey(AdZoneConfigurations.CUSTOM_SERVER_URL)) {
            return Uri.parse(configurations.getServerUrl());
        }
        return new Uri.Builder().scheme("https").authority(AdZone.getHost()).path(AdZone.getPath()).build();
    }

    /**
     * Loads the creative into the hidden ad view under the ad server's root, so that a creative's
     * "mraid.js" resolves to /mraid.js, which ResourceHandler serves.
     */
    protected void load(String creative) throws UnsupportedEncodingException, URISyntaxException {
        creativeLoadStartTime = System.currentTimeMillis();
        Uri server = getAdServerUri();
        String baseUrl = new URI(server.getScheme(), server.getAuthority(), "/", null, null).toString();

        adView.setVisibility(View.INVISIBLE);
        adView.getSettings().setJavaScriptEnabled(true);
        adView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                touchDetected = true;
                return false;
            }
        });
        adView.setWebViewClient(new AdWebViewClient(this));
        adView.resumeTimers();
        adView.loadDataWithBaseURL(baseUrl, creative, "text/html", "UTF-8", null);
    }

    /**
     * Keeps the creative informed of the screen size when the ad view is laid out anew, as after a
     * rotation.
     */
    void initForOrientation() {
        if (adView == null) {
            return;
        }
        adView.removeOnLayoutChangeListener(orientationListener);
        orientationListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                MraidHandler handler = getMraidHandler();
                if (handler != null && (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop)) {
                    DisplayMetrics metrics = view.getResources().getDisplayMetrics();
                    handler.notifySizeChange(FMSDKUtils.convertToDips(metrics.widthPixels, metrics),
                            FMSDKUtils.convertToDips(metrics.heightPixels, metrics));
                }
            }
        };
        adView.addOnLayoutChangeListener(orientationListener);
    }

    private MraidHandler getMraidHandler() {
        Object handler = adView == null ? null : adView.getTag(R.id.FM_MRAIDHandler);
        return handler instanceof MraidHandler ? (MraidHandler) handler : null;
    }

    void clearMraidHandler() {
        MraidHandler handler = getMraidHandler();
        if (handler != null) {
            handler.reset();
        }
    }

    /**
     * Resets the MRAID handler, unregisters the request and blanks the ad view, which stays usable
     * for the next request of a banner.
     */
    public void clear() {
        clearMraidHandler();
        AdZone.unregisterRequest(this);
        changeState(AdZoneAdRequestState.CLEARED);
        if (adView != null) {
            adView.removeOnLayoutChangeListener(orientationListener);
            adView.loadUrl(adView.getResources().getString(R.string.clearURLPath));
            if (AdZoneConfigurations.sharedConfigurations().needToPauseWebviewTimersOnAdClose()) {
                adView.pauseTimers();
            }
        }
    }

    public boolean isReadyToShow() {
        return adRequestState == AdZoneAdRequestState.READYTOSHOW;
    }

    boolean canShow() {
        boolean canShow = isReadyToShow() && adZoneAdResponse != null;
        if (!canShow) {
            AdZoneLogger.sharedLogger().debug("AdRequest", AdZoneError.E_30502 + " Ad request in state " + adRequestState + " cannot be shown.");
        }
        return canShow;
    }

    void notifyReady() {
        if (adRequestListener != null) {
            adRequestListener.OnLoaded(this);
        }
    }

    void notifyFailure(AdZoneError error) {
        changeState(AdZoneAdRequestState.FAILED);
        if (adRequestListener != null) {
            adRequestListener.OnFailed(this, error);
        }
    }

    /**
     * A failure that the creative reports.
     */
    void failWithError(AdZoneError error) {
        AdZoneLogger.sharedLogger().error("AdRequest", error + " Ad creative failed for ad unit " + adUnitId);
        notifyFailure(error);
    }

    /**
     * Opens the uri outside the app and reports the click.
     * @return true if it was opened.
     */
    boolean openUriFromAd(Uri uri) {
        Context context = mContext.get();
        if (context == null) {
            AdZoneLogger.sharedLogger().debug("AdRequest", "Cannot open " + uri + ", context is unavailable.");
            return false;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            AdZoneLogger.sharedLogger().error("AdRequest", AdZoneError.E_30501 + " Failed to open " + uri + ", " + e.getMessage());
            return false;
        }
        if (adRequestListener != null) {
            adRequestListener.OnClicked(this);
        }
        return true;
    }

    void setVisibility(boolean visible) {
        MraidHandler handler = getMraidHandler();
        if (handler != null) {
            handler.setViewable(visible);
        }
    }

    void notifyWindowFocusChange(boolean hasWindowFocus) {
        MraidHandler handler = getMraidHandler();
        if (handler != null) {
            handler.onAdViewFocusChanged(hasWindowFocus);
        }
    }

    public WebView getAdView() {
        return adView;
    }

    /**
     * Creates the close button from R.drawable.close_button when there is none yet.
     */
    ImageView getCloseButton() {
        if (closeImageButton == null && adView != null) {
            closeImageButton = new ImageView(adView.getContext());
            closeImageButton.setBackground(adView.getResources().getDrawable(R.drawable.close_button));
            applyCloseButtonState();
        }
        return closeImageButton;
    }

    void detachCloseButton() {
        if (closeImageButton != null && closeImageButton.getParent() instanceof ViewGroup) {
            ((ViewGroup) closeImageButton.getParent()).removeView(closeImageButton);
        }
    }

    /**
     * Whether the native button shows once close is enabled; false when the creative draws its own.
     */
    void setNativeCloseVisible(boolean visible) {
        nativeCloseVisible = visible;
        applyCloseButtonState();
    }

    void enableClose() {
        closeEnabled = true;
        applyCloseButtonState();
    }

    void disableClose() {
        closeEnabled = false;
        applyCloseButtonState();
    }

    private void applyCloseButtonState() {
        if (closeImageButton != null) {
            closeImageButton.setEnabled(closeEnabled);
            closeImageButton.setVisibility(closeEnabled && nativeCloseVisible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    boolean canClose() {
        return closeEnabled;
    }

    boolean hasDetectedTouch() {
        return touchDetected;
    }

    long getCreativeLoadStartTime() {
        return creativeLoadStartTime;
    }

    /**
     * The display start that the subclasses stamp into timeToDisplayAd.
     */
    long getDisplayStartTime() {
        return timeToDisplayAd;
    }

    /**
     * The creative has run to its end (a rewarded ad has rewarded the user): it may be closed.
     */
    void onAdCompleted() {
        AdZoneLogger.sharedLogger().debug("AdRequest", "Ad completed, enabling close.");
        enableClose();
    }
}
