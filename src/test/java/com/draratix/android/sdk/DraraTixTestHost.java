/*
 * Static helpers that drive the offer cache and Robolectric's main looper from test code.
 * startCacheManager and awaitDownloads block by idling the main looper repeatedly until a
 * condition holds, because the cache delivers callbacks there while downloads run on other
 * threads. setInventory writes straight into the shared OfferController fields, and offer builds a
 * preload directive. Every wait shares the 20-second limit of idleUntil.
 */
package com.draratix.android.sdk;

import android.content.Context;

import com.draratix.android.sdk.api.data.OfferToPreload;
import com.draratix.android.sdk.vast.VastVideoDownloadTask;
import com.draratix.android.sdk.vast.VastXMLDownloadTask;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** Waits on the work of the SDK's offer cache, for the tests and the example. */
public final class DraraTixTestHost {

    private DraraTixTestHost() {
    }

    /** Starts the cache as a host app does, and waits until its journal is loaded. */
    public static CacheManagerImpl startCacheManager(Context context) throws Exception {
        // A one-element array, so the anonymous listener can set a flag that the polling callable
        // reads.
        final boolean[] loaded = new boolean[1];
        CacheManagerImpl cache = DraraTixHelper.startCacheManager(context, new CacheManager.CacheLoadListener() {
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
        // The deadline is 20 000 ms from now; the looper is idled before each check so that posted
        // callbacks have run.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // The short sleep lets worker threads make progress between checks.
            Thread.sleep(5);
        }
    }

    /** Waits until no tag or video download is listed and the disk writes asked for are done. */
    public static void awaitDownloads(CacheManagerImpl cache) throws Exception {
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Running download tasks list themselves in these static lists, so both lists
                // empty means no tag or video work is left.
                return VastXMLDownloadTask.vastXMLDownloadTaskList.isEmpty()
                        && VastVideoDownloadTask.vastVideoDownloadTaskList.isEmpty();
            }
        });
        // Each future is null until its first disk write is requested; get rethrows a failure from
        // the write or times out after 20 s.
        for (Future<Boolean> future : new Future[]{cache.journalSaveFuture, cache.removeAssetFuture}) {
            if (future != null) {
                future.get(20, TimeUnit.SECONDS);
            }
        }
    }
}
