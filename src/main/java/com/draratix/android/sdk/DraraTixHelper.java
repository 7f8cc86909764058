/*
 * Stores the application context the SDK runs under in a static field and builds the offer cache
 * on it. startCacheManager first records the context. It then creates a CacheManagerImpl with a
 * main-looper Handler and one CacheSerializer per journal file, and asks it to load both journals
 * before handing it back.
 */
package com.draratix.android.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.draratix.android.sdk.api.data.AssetCacheEntity;
import com.draratix.android.sdk.api.data.OfferCacheEntity;
import com.draratix.android.sdk.utility.CacheSerializer;

/**
 * Holds the application context the SDK was started with, and starts the SDK's offer cache.
 */
public final class DraraTixHelper {
    public static final String OFFER_JOURNAL = "draratix_offer_cache.json";
    public static final String ASSET_JOURNAL = "draratix_asset_cache.json";

    private static Context context;

    private DraraTixHelper() {
    }

    static void setContext(Context context) {
        // Keeps the application context rather than the caller's, so an activity passed in is not
        // held beyond its own life.
        DraraTixHelper.context = context.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Starts the offer cache with the app's context: its journals are private files of the app, and
     * the listener hears when they are loaded.
     */
    public static CacheManagerImpl startCacheManager(final Context context,
                                                     final CacheManager.CacheLoadListener listener) {
        setContext(context);
        CacheManagerImpl cache = new CacheManagerImpl(new Handler(Looper.getMainLooper()),
                new CacheSerializer<OfferCacheEntity>(context, OFFER_JOURNAL),
                new CacheSerializer<AssetCacheEntity>(context, ASSET_JOURNAL));
        cache.loadCacheJournalFromDisk(context, listener);
        return cache;
    }
}
