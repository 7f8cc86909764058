/*
 * Declares the offer cache's operations: applying the server's preload list, clearing, exposing
 * the offer and asset maps, loading the journals, and reading, removing or marking assets.
 * DraraTixHelper.startCacheManager builds an implementation and calls loadCacheJournalFromDisk,
 * whose listener's onCacheJournalLoaded reports that the journals are loaded. pauseDiskIOExecutor
 * and resumeDiskIOExecutor form a pair.
 */
package com.draratix.android.sdk;

import android.content.Context;

import com.draratix.android.sdk.api.data.AssetCacheEntity;
import com.draratix.android.sdk.api.data.OfferCacheEntity;
import com.draratix.android.sdk.api.data.OfferToPreload;

import java.util.List;
import java.util.Map;

/**
 * Pre-caches offer videos and keeps the offer and asset cache journals.
 */
public interface CacheManager {

    interface CacheLoadListener {
        void onCacheJournalLoaded();
    }

    interface RetrieveAssetFileListener {
        /**
         * @param path the cached video's file, or null when it is not cached.
         */
        void onResult(String path);
    }

    void handleOffersToPreloadDirective(List<OfferToPreload> offersToPreload);

    void clearCache(Context context);

    Map<String, AssetCacheEntity> getAssetCacheMap();

    Map<String, OfferCacheEntity> getOfferCacheMap();

    void loadCacheJournalFromDisk(Context context, CacheLoadListener listener);

    void pauseAndRetrieveAssetFilePath(String key, RetrieveAssetFileListener listener, Context context);

    void removeAssetFromDisk(String key);

    void pauseDiskIOExecutor();

    void resumeDiskIOExecutor();

    void setAssetIncomplete(String assetKey);
}
