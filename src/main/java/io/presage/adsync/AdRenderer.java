/*
 * Reads the response's array named adKey and hands only its first element's url to AdViewer. For
 * an ad, the callback hears availability at once in Direct mode, display when the activity shows
 * it, and on close a reward check before onAdClosed. For the EULA, the handler hears found before
 * the page starts and closed afterwards. A missing or empty array reports not available or not
 * found, and nothing is shown.
 */
package io.presage.adsync;

import android.content.Context;

import io.presage.AdvertisingManager;
import io.presage.IEulaHandler;
import io.presage.ads.AdViewer;
import io.presage.callbacks.AdRenderCallback;
import io.presage.core.WebServices;
import io.presage.helper.AdUnitHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Puts the first ad (or the EULA) of a response into the viewer and reports what happens to it.
 * An ad is {"id", "campaign_id", "ad_unit": {"type", "reward_name", "reward_value"}, "url"}, url
 * being the page to show.
 */
public class AdRenderer {
    private final String adKey;
    private final AdRenderCallback callback;
    private final AdViewer viewer;

    /**
     * adKey names the response's ad array. The web services and the ad unit helper are the SDK's
     * handles for this ad unit; a WebView viewer needs neither.
     */
    public AdRenderer(Context context, WebServices webServices, AdUnitHelper adUnit, String adKey,
            AdRenderCallback callback, AdViewer viewer) {
        this.adKey = adKey;
        this.callback = callback;
        this.viewer = viewer;
    }

    /**
     * Direct mode first reports the ad available (a Precach ad was reported when it was loaded).
     * The ad is reported displayed when the viewer shows it; on close, an ad unit with a reward
     * reports it before the close.
     */
    public void show(JSONObject response, AdvertisingManager.ShowMode mode) throws JSONException {
        // optJSONArray gives null both for a missing key and for a value that is not an array;
        // either counts as no ad.
        JSONArray ads = response.optJSONArray(adKey);
        if (ads == null || ads.length() == 0) {
            callback.onAdNotAvailable();
            return;
        }
        final JSONObject ad = ads.getJSONObject(0);
        // A first ad without url throws JSONException here, before onAdAvailable, so a broken ad
        // is never reported available.
        String url = ad.getString("url");
        if (mode == AdvertisingManager.ShowMode.Direct) {
            callback.onAdAvailable();
        }
        viewer.show(url, new AdViewer.Listener() {
            @Override
            public void onDisplayed() {
                callback.onAdDisplayed();
            }

            @Override
            public void onClosed() {
                // The reward is checked at close time on the ad captured when it was shown. Both
                // keys must be present, and their values are not passed on.
                JSONObject adUnit = ad.optJSONObject("ad_unit");
                if (adUnit != null && adUnit.has("reward_name") && adUnit.has("reward_value")) {
                    callback.onAdRewarded();
                }
                callback.onAdClosed();
            }
        });
    }

    public void showEula(JSONObject response, final IEulaHandler eulaHandler,
            AdvertisingManager.ShowMode mode) throws JSONException {
        JSONArray ads = response.optJSONArray(adKey);
        if (ads == null || ads.length() == 0) {
            eulaHandler.onEulaNotFound();
            return;
        }
        // Only the first entry counts; a missing url throws before onEulaFound.
        String url = ads.getJSONObject(0).getString("url");
        eulaHandler.onEulaFound();
        viewer.show(url, new AdViewer.Listener() {
            @Override
            public void onDisplayed() {
            }

            @Override
            public void onClosed() {
                eulaHandler.onEulaClosed();
            }
        });
    }
}
