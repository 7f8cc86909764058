package com.draratix.android.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.draratix.android.sdk.api.data.AssetCacheEntity;
import com.draratix.android.sdk.api.data.OfferCacheEntity;
import com.draratix.android.sdk.api.data.OfferToPreload;
import com.draratix.android.sdk.utility.CacheSerializer;
import com.draratix.android.sdk.vast.VastVideoDownloadTask;
import com.draratix.android.sdk.vast.VastXMLDownloadTask;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** Starts the cache as the SDK's start would, for the tests and the example, and waits on its work. */
public final class DraraTixTestHost {
    public static final String OFFER_JOURNAL = "draratix_offer_cache.json";
    public static final String ASSET_JOURNAL = "draratix_asset_cache.json";

    private DraraTixTestHost() {
    }

    /** A cache manager whose journals are on the context's internal storage, with its journal loaded. */
    public static CacheManagerImpl startCacheManager(Context context) throws Exception {
        DraraTixHelper.setContext(context);
        CacheManagerImpl cache = new CacheManagerImpl(new Handler(Looper.getMainLooper()),
                new CacheSerializer<OfferCacheEntity>(context, OFFER_JOURNAL),
                new CacheSerializer<AssetCacheEntity>(context, ASSET_JOURNAL));
        final boolean[] loaded = new boolean[1];
        cache.loadCacheJournalFromDisk(context, new CacheManager.CacheLoadListener() {
            @Override
            public void onCacheJournalLoaded() {
                loaded[0] = true;
            }
        });
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return loaded[0];
            }
        });
        return cache;
    }

    /** Sets the offer inventory state the cache reads when caching ends. */
    public static void setInventory(boolean canShowAdInitiated, boolean offerAvailable, long validUntil) {
        OfferController offers = DependencyHolder.getInstance().offerController;
        offers.canShowAdInitiated = canShowAdInitiated;
        offers.offerAvailable = offerAvailable;
        offers.inventoryValidUntil = validUntil;
    }

    public static OfferToPreload offer(String id, String directive, String vastTagUrl) {
        OfferToPreload offer = new OfferToPreload();
        offer.id = id;
        offer.directive = directive;
        offer.vastTagUrl = vastTagUrl;
        return offer;
    }

    /** Runs the main looper until the condition holds (at most 20 s). */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(5);
        }
    }

    /** Waits until no tag or video download is listed and the disk writes asked for are done. */
    public static void awaitDownloads(CacheManagerImpl cache) throws Exception {
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return VastXMLDownloadTask.vastXMLDownloadTaskList.isEmpty()
                        && VastVideoDownloadTask.vastVideoDownloadTaskList.isEmpty();
            }
        });
        for (Future<Boolean> future : new Future[]{cache.journalSaveFuture, cache.removeAssetFuture}) {
            if (future != null) {
                future.get(20, TimeUnit.SECONDS);
            }
        }
    }
}
