/*
 * A process-wide singleton that tracks whether the SDK can serve ads and gates each ad request.
 * Readiness needs an available advertising ID reported through IDFA.init, a passing
 * validateResources run, and busy being false. The listener given to init is checked only from the
 * IDFA callback, so it fires then only if resources were already validated; readiness reached
 * later needs another notifyIfReady call. canRequestAd checks context, thread, readiness and
 * network, in that order.
 */
package com.renriria.sdk;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;
import android.webkit.ValueCallback;

import java.io.IOException;
import java.io.InputStream;

/**
 * Helps in initializing AdZoneSDK.
 */

class SdkInitializer {

    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final SdkInitializer instance = new SdkInitializer();
    private Boolean idfaAvailable = false;
    private Boolean busy = false;
    private Boolean resourcesValid = false;

    private SdkInitializer() {
    }

    static SdkInitializer getInstance() {
        return instance;
    }

    synchronized boolean isReady() {
        return idfaAvailable && resourcesValid && !busy;
    }

    void init(Context context, final InitializationListener listener) {
        IDFA.init(context, new ValueCallback<Boolean>() {
            @Override
            public void onReceiveValue(Boolean value) {
                onIdfaResult(value);
            }

            public void onIdfaResult(Boolean value) {
                // The reported availability is stored as given, so a false result keeps the SDK
                // not ready and the listener silent.
                idfaAvailable = value;
                notifyIfReady(listener);
            }
        });
    }

    boolean validateResources(Resources resources) {
        if (resources == null) {
            return false;
        }

        boolean isTablet = resources.getBoolean(R.bool.is_tablet);
        if (isTablet) {
            AdZoneLogger.sharedLogger().debug("AdZoneHelper", "Detected a tablet");
        } else {
            AdZoneLogger.sharedLogger().debug("AdZoneHelper", "Detected a phone");
        }

        //basic sanity check
        if (R.raw.mraid == 0 || R.raw.fm == 0 || R.raw.fm == R.raw.mraid) {
            // Reached when either raw script ID is 0 or when both IDs point to the same resource.
            AdZoneLogger.sharedLogger().debug("AdZoneHelper", AdZoneError.E_30102 + " IDS Are Invalid");
            return false;
        } else {
            // Opening the raw resource only proves it exists. The stream is closed unread.
            InputStream js = resources.openRawResource(R.raw.fm);
            if (js == null) {
                AdZoneLogger.sharedLogger().error("AdZoneHelper", AdZoneError.E_30102 + " Raw Resources Are Invalid");
                return false;
            }
            try {
                js.close();
            } catch (IOException e) {
                // Only opening it mattered.
            }
            // Each of the three strings must be non-empty; the first empty one fails validation
            // and leaves resourcesValid unchanged.
            if (resources.getString(R.string.adZoneHost).length() == 0 ||
                    resources.getString(R.string.adZonePath).length() == 0 ||
                    resources.getString(R.string.clearURLPath).length() == 0) {
                AdZoneLogger.sharedLogger().error("AdZoneHelper", AdZoneError.E_30102 + " Strings Are Invalid");
                return false;
            } else if (resources.getDrawable(R.drawable.close_button) == null) {
                AdZoneLogger.sharedLogger().error("AdZoneHelper", AdZoneError.E_30102 + " Close Button is Invalid");
                return false;
            }
        }

        // Set only after every check passes; a later failing call returns early and never clears
        // an earlier true.
        resourcesValid = true;
        return true;
    }

    //May not be ready yet do a check
    void notifyIfReady(final InitializationListener listener) {
        // Nothing happens when the SDK is not ready; when it is ready and there is no listener,
        // success is only logged.
        if (isReady()) {
            if (listener != null) {
                listener.onSuccess();
            } else {
                AdZoneLogger.sharedLogger().debug("AdZoneHelper",
                        "AdZone SDK version " + AdZone.getVersion() + " initialized.");
            }
        }
    }

    boolean canRequestAd(Context context, AdRequestListener adRequestListener) {
        // The checks run in order, and the first failure is logged and passed to the listener with
        // its error code and a null request; a null listener hears nothing. Example: a call from a
        // background thread before init reports E_30406, not E_30405.
        if (context == null) {
            AdZoneLogger.sharedLogger().error("AdZoneHelper", AdZoneError.E_30400.toString() + " Empty Webview");
            if (adRequestListener != null) {
                adRequestListener.OnFailed(null, AdZoneError.E_30400);
            }
        } else if (!isOnMainThread()) {
            AdZoneLogger.sharedLogger().error("AdZoneSDKInit", AdZoneError.E_30406 + " Attempt to request ad from a background thread. Please request Ads on main ui thread");
            if (adRequestListener != null) {
                adRequestListener.OnFailed(null, AdZoneError.E_30406);
            }
        } else if (!isReady()) {
            AdZoneLogger.sharedLogger().error("AdZoneSDKInit", AdZoneError.E_30405 + " Attempt to request Ad before initializing AdZone SDK. Please use API, AdZone.Start() to initialize and ensure it succeeds before making ad requests.");
            if (adRequestListener != null) {
                adRequestListener.OnFailed(null, AdZoneError.E_30405);
            }
        } else if (!FMSDKUtils.isNetworkAvailable(context)) {
            AdZoneLogger.sharedLogger().error("AdZoneHelper", AdZoneError.E_30600.toString() + "No internet connection available. Please check network settings and try again");
            if (adRequestListener != null) {
                adRequestListener.OnFailed(null, AdZoneError.E_30600);
            }
        } else {
            return true;
        }
        return false;
    }

    boolean isOnMainThread() {
        // True only on the thread whose Looper is the main Looper; on a thread without a Looper,
        // myLooper returns null and the check fails.
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
