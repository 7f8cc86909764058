/*
 * Parses the ad sync JSON's cache array into an insertion-ordered map from campaign id to file
 * URLs. precache asks AdCacheManager, on the calling thread, for the download items of each
 * campaign's directory. It then fetches them one after another on a thread of its own. The
 * callback is called once on that thread: onSuccess after all items, or onFailure at the first
 * IOException, with the remaining items skipped.
 */
package io.presage.adsync;

import android.content.Context;

import io.presage.core.Downloader;
import io.presage.core.SdkManager;
import io.presage.utils.AdCacheManager;
import io.presage.utils.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The campaign files that an ad sync lists in its cache array
 * ([{"campaign_id": ..., "files": [url, ...]}, ...]), and their download.
 */
public class AdSyncCache {
    private static final String TAG = AdSyncCache.class.getSimpleName();

    public interface Callback {
        void onSuccess();

        void onFailure();
    }

    /**
     * A campaign_id that appears twice keeps its first position, because a LinkedHashMap re-put
     * does not change order, but it gets the later file list.
     */
    private final Map<String, List<String>> entries = new LinkedHashMap<String, List<String>>();

    public AdSyncCache(String adSyncJson) throws JSONException {
        // A missing cache array gives an empty map; a campaign without files or campaign_id makes
        // the constructor throw.
        JSONArray cache = new JSONObject(adSyncJson).optJSONArray("cache");
        for (int i = 0; cache != null && i < cache.length(); i++) {
            JSONObject campaign = cache.getJSONObject(i);
            JSONArray files = campaign.getJSONArray("files");
            List<String> urls = new ArrayList<String>();
            for (int j = 0; j < files.length(); j++) {
                urls.add(files.getString(j));
            }
            entries.put(campaign.getString("campaign_id"), urls);
        }
    }

    /** The campaign's file URLs; empty for a campaign the sync does not list. */
    public List<String> getEntries(String campaignId) {
        List<String> urls = entries.get(campaignId);
        return urls == null ? Collections.<String>emptyList() : urls;
    }

    /** Campaign id to file URLs. */
    public Map<String, List<String>> getAllEntries() {
        // Returns the same map that precache reads, not a copy.
        return entries;
    }

    /**
     * Downloads, on a thread of its own, the listed files that the ad unit does not have yet;
     * onFailure at the first file that cannot be had.
     */
    public void precache(Context context, String adUnitId, final Callback callback) {
        AdCacheManager cacheManager = new AdCacheManager(context, adUnitId);
        // Built before the thread starts, so the entries are read only on the caller's thread.
        final List<Downloader.Item> missing = new ArrayList<Downloader.Item>();
        for (Map.Entry<String, List<String>> campaign : entries.entrySet()) {
            String path = cacheManager.getCampaignDir(campaign.getKey()).getAbsolutePath();
            missing.addAll(cacheManager.getCachedFiles(campaign.getValue(), campaign.getKey(), path, true));
        }
        // Read once on the caller's thread; it is 0 before SdkManager.init, which
        // HttpURLConnection takes as no timeout.
        final int timeout = SdkManager.getInstance().getTimeout();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // With no missing items the loop does nothing and onSuccess follows at once.
                    for (Downloader.Item item : missing) {
                        Downloader.download(item, timeout);
                    }
                } catch (IOException e) {
                    Logger.error(TAG, "precache", e);
                    // Runs on the precache thread, not on the main thread.
                    callback.onFailure();
                    return;
                }
                callback.onSuccess();
            }
        }, "Presage precache").start();
    }
}
