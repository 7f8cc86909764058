/*
 * A mutable record of one preloaded offer: where its VAST tag came from, what parsing it gave, its
 * tracking pixels and the key of its video in the asset cache. Setters and counters update it in
 * place. toJson and fromJson map every field one to one for the offer journal, so an entry read
 * back equals what was written. The lists of asset keys and tag URIs reject duplicates, and
 * tracking pixels are stored as a JSON object of arrays keyed by event name.
 */
package com.draratix.android.sdk.api.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An offer whose video is preloaded: its VAST tag URL, what parsing the tag gave and the key of
 * its video in the asset cache.
 */
public class OfferCacheEntity {
    private String url;
    private boolean parsed;
    /**
     * The single key the offer's video is cached under, kept apart from assetKeys, which collects
     * every key added.
     */
    private String assetKey;
    /**
     * Both lists keep insertion order and are filled only through the add methods, which skip
     * values already present.
     */
    private final List<String> assetKeys = new ArrayList<>();
    private final List<String> vastTagURIs = new ArrayList<>();
    /**
     * Only the increment methods raise these counts, and the setters overwrite them; fromJson
     * restores them, reading a missing count as 0.
     */
    private int tagDownloadFailures;
    private int tagParseFailures;
    private String lastParseDate;
    private String skipOffset;
    private String videoDuration;
    private String clickThroughUrl;
    private String vastXmlTag;
    /**
     * Null when no tracking was recorded; it then stays absent from the JSON and reads back as
     * null.
     */
    private VastVideoTracking vastVideoTracking;
    private boolean reportCachedAssets;
    private boolean relayForOffersAvailable;
    private boolean relayForCatalogFrame;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isParsed() {
        return parsed;
    }

    public void setParsed(boolean parsed) {
        this.parsed = parsed;
    }

    public String getAssetKey() {
        return assetKey;
    }

    public void setAssetKey(String assetKey) {
        this.assetKey = assetKey;
    }

    public void addAssetKey(String key) {
        if (!assetKeys.contains(key)) {
            assetKeys.add(key);
        }
    }

    public List<String> getVastTagURIs() {
        // Returns the live list, so entries the caller adds or removes also change what toJson
        // writes.
        return vastTagURIs;
    }

    public void addVastTagURI(String uri) {
        // A URI already present is not added again, e.g. adding u1, u2 and then u1 gives [u1, u2].
        if (!vastTagURIs.contains(uri)) {
            vastTagURIs.add(uri);
        }
    }

    public int getTagDownloadFailures() {
        return tagDownloadFailures;
    }

    public void setTagDownloadFailures(int tagDownloadFailures) {
        this.tagDownloadFailures = tagDownloadFailures;
    }

    public void incrementTagDownloadFailures() {
        tagDownloadFailures++;
    }

    public void setTagParseFailures(int tagParseFailures) {
        this.tagParseFailures = tagParseFailures;
    }

    public void incrementTagParseFailures() {
        tagParseFailures++;
    }

    public void setLastParseDate(String lastParseDate) {
        this.lastParseDate = lastParseDate;
    }

    public void setSkipOffset(String skipOffset) {
        this.skipOffset = skipOffset;
    }

    public void setVideoDuration(String videoDuration) {
        this.videoDuration = videoDuration;
    }

    public void setClickThroughUrl(String clickThroughUrl) {
        this.clickThroughUrl = clickThroughUrl;
    }

    public void setVastXmlTag(String vastXmlTag) {
        this.vastXmlTag = vastXmlTag;
    }

    public VastVideoTracking getVastVideoTracking() {
        return vastVideoTracking;
    }

    public void setVastVideoTracking(VastVideoTracking vastVideoTracking) {
        this.vastVideoTracking = vastVideoTracking;
    }

    public void setReportCachedAssets(boolean reportCachedAssets) {
        this.reportCachedAssets = reportCachedAssets;
    }

    public void setRelayForOffersAvailable(boolean relayForOffersAvailable) {
        this.relayForOffersAvailable = relayForOffersAvailable;
    }

    public void setRelayForCatalogFrame(boolean relayForCatalogFrame) {
        this.relayForCatalogFrame = relayForCatalogFrame;
    }

    public static JSONObject toJson(OfferCacheEntity entity) throws JSONException {
        // Stays null when there is no tracking, and putting a null value drops the key from the
        // object.
        JSONObject tracking = null;
        if (entity.vastVideoTracking != null) {
            tracking = new JSONObject();
            // Each event becomes a key with its URLs as an array, e.g. a start event with two
            // pixels becomes "start": ["p1", "p2"].
            for (Map.Entry<String, List<String>> event : entity.vastVideoTracking.pixels.entrySet()) {
                tracking.put(event.getKey(), new JSONArray(event.getValue()));
            }
        }
        return new JSONObject()
                .put("url", entity.url)
                .put("parsed", entity.parsed)
                .put("assetKey", entity.assetKey)
                .put("assetKeys", new JSONArray(entity.assetKeys))
                .put("vastTagURIs", new JSONArray(entity.vastTagURIs))
                .put("tagDownloadFailures", entity.tagDownloadFailures)
                .put("tagParseFailures", entity.tagParseFailures)
                .put("lastParseDate", entity.lastParseDate)
                .put("skipOffset", entity.skipOffset)
                .put("videoDuration", entity.videoDuration)
                .put("clickThroughUrl", entity.clickThroughUrl)
                .put("vastXmlTag", entity.vastXmlTag)
                .put("vastVideoTracking", tracking)
                .put("reportCachedAssets", entity.reportCachedAssets)
                .put("relayForOffersAvailable", entity.relayForOffersAvailable)
                .put("relayForCatalogFrame", entity.relayForCatalogFrame);
    }

    public static OfferCacheEntity fromJson(JSONObject json) throws JSONException {
        OfferCacheEntity entity = new OfferCacheEntity();
        // Missing strings read back as null, missing numbers as 0 and missing flags as false.
        entity.url = json.optString("url", null);
        entity.parsed = json.optBoolean("parsed");
        entity.assetKey = json.optString("assetKey", null);
        // An absent array adds nothing, so that list starts empty.
        entity.assetKeys.addAll(AssetCacheEntity.toList(json.optJSONArray("assetKeys")));
        entity.vastTagURIs.addAll(AssetCacheEntity.toList(json.optJSONArray("vastTagURIs")));
        entity.tagDownloadFailures = json.optInt("tagDownloadFailures");
        entity.tagParseFailures = json.optInt("tagParseFailures");
        entity.lastParseDate = json.optString("lastParseDate", null);
        entity.skipOffset = json.optString("skipOffset", null);
        entity.videoDuration = json.optString("videoDuration", null);
        entity.clickThroughUrl = json.optString("clickThroughUrl", null);
        entity.vastXmlTag = json.optString("vastXmlTag", null);
        JSONObject tracking = json.optJSONObject("vastVideoTracking");
        if (tracking != null) {
            entity.vastVideoTracking = new VastVideoTracking();
            for (Iterator<String> events = tracking.keys(); events.hasNext(); ) {
                String event = events.next();
                // Every event value must be an array; anything else throws JSONException and the
                // whole entry fails to load.
                entity.vastVideoTracking.pixels.put(event, AssetCacheEntity.toList(tracking.getJSONArray(event)));
            }
        }
        entity.reportCachedAssets = json.optBoolean("reportCachedAssets");
        entity.relayForOffersAvailable = json.optBoolean("relayForOffersAvailable");
        entity.relayForCatalogFrame = json.optBoolean("relayForCatalogFrame");
        return entity;
    }
}
