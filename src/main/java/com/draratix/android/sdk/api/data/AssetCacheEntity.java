/*
 * A mutable record of one cached video asset that also serializes itself to and from the asset
 * journal's JSON. Failure counts, completion and the set of offer ids that use the asset are
 * updated in place. toJson and fromJson map every field one to one, so an entry written by one
 * reads back with the same values.
 */
package com.draratix.android.sdk.api.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A cached video: its URL, the offers that use it and how far caching got.
 */
public class AssetCacheEntity {
    private String assetUrl;
    private long length;
    private String lastCacheDate;
    private int assetCachingFailures;
    private boolean cacheComplete;
    /**
     * Holds offer ids without duplicates. getOffersToPreload returns this live list, so changes
     * made through it are saved by the next toJson.
     */
    private final List<String> offersToPreload = new ArrayList<>();

    public String getAssetUrl() {
        return assetUrl;
    }

    public void setAssetUrl(String assetUrl) {
        this.assetUrl = assetUrl;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public void setLastCacheDate(String lastCacheDate) {
        this.lastCacheDate = lastCacheDate;
    }

    public int getAssetCachingFailures() {
        return assetCachingFailures;
    }

    public void setAssetCachingFailures(int assetCachingFailures) {
        this.assetCachingFailures = assetCachingFailures;
    }

    public void incrementAssetCachingFailures() {
        assetCachingFailures++;
    }

    public boolean isCacheComplete() {
        return cacheComplete;
    }

    public void setCacheComplete(boolean cacheComplete) {
        this.cacheComplete = cacheComplete;
    }

    public List<String> getOffersToPreload() {
        return offersToPreload;
    }

    public void addOffersToPreload(String offerId) {
        // Adding an id already present leaves the list unchanged, e.g. adding "a" twice keeps
        // ["a"].
        if (!offersToPreload.contains(offerId)) {
            offersToPreload.add(offerId);
        }
    }

    public static JSONObject toJson(AssetCacheEntity entity) throws JSONException {
        // JSONObject.put drops a key whose value is null, so a null URL or date is simply absent
        // from the entry.
        return new JSONObject()
                .put("assetUrl", entity.assetUrl)
                .put("length", entity.length)
                .put("lastCacheDate", entity.lastCacheDate)
                .put("assetCachingFailures", entity.assetCachingFailures)
                .put("cacheComplete", entity.cacheComplete)
                .put("offersToPreload", new JSONArray(entity.offersToPreload));
    }

    public static AssetCacheEntity fromJson(JSONObject json) throws JSONException {
        AssetCacheEntity entity = new AssetCacheEntity();
        // A missing key falls back to null for strings, 0 for numbers and false for the flag, the
        // same values a new entity has.
        entity.assetUrl = json.optString("assetUrl", null);
        entity.length = json.optLong("length");
        entity.lastCacheDate = json.optString("lastCacheDate", null);
        entity.assetCachingFailures = json.optInt("assetCachingFailures");
        entity.cacheComplete = json.optBoolean("cacheComplete");
        // The ids are copied from the JSON array; an absent array adds nothing.
        entity.offersToPreload.addAll(toList(json.optJSONArray("offersToPreload")));
        return entity;
    }

    /**
     * Shared with OfferCacheEntity: a null array gives an empty list, and each element is read as
     * a string.
     */
    static List<String> toList(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }
}
