/*
 * Runs the offer cache manager end to end under Robolectric. Each test serves VAST tags and video
 * bytes from a local VastServer, hands the manager a batch of preload directives, and waits for
 * the tag and video downloads and for any journal or asset-removal writes. It then checks the
 * in-memory offer and asset maps, the JSON journals in the app's files directory and the disk LRU
 * cache. Assets are keyed by the MD5 of the video URL, so one video shared by several offers has a
 * single asset entry. Several tests start a second manager on the same context to show that state
 * comes back through the journals.
 */
package com.draratix.android.sdk;

import static com.draratix.android.sdk.DraraTixTestHost.awaitDownloads;
import static com.draratix.android.sdk.DraraTixTestHost.idleUntil;
import static com.draratix.android.sdk.DraraTixTestHost.offer;
import static com.draratix.android.sdk.DraraTixTestHost.startCacheManager;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.draratix.android.sdk.api.data.AssetCacheEntity;
import com.draratix.android.sdk.api.data.OfferCacheEntity;
import com.draratix.android.sdk.api.data.OfferToPreload;
import com.draratix.android.sdk.utility.Utils;
import com.draratix.server.VastServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CacheManagerImplTest {
    /**
     * Served as the body of /v1.mp4 and compared byte for byte with the cached file.
     */
    private static final byte[] VIDEO = "stand-in video bytes of offer one".getBytes(StandardCharsets.UTF_8);

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Both controllers come from the process-wide DependencyHolder, so the lists they record
     * outlive each test and setUp clears them.
     */
    private final ClientErrorController errors = DependencyHolder.getInstance().clientErrorController;
    private final OfferController offers = DependencyHolder.getInstance().offerController;
    private VastServer server;
    private CacheManagerImpl cache;
    private String videoUrl;
    /**
     * MD5 of videoUrl; the asset map and the disk cache both use it as the key.
     */
    private String key;

    @Before
    public void setUp() throws Exception {
        server = new VastServer();
        videoUrl = server.put("/v1.mp4", "video/mp4", VIDEO);
        key = Utils.convertToMD5(videoUrl);
        // The inline tag points at the served video; its first time value is what o1's journal
        // entry later reports as videoDuration.
        server.putInlineTag("/inline1.xml", videoUrl, "00:00:10", "00:00:05", "https://example.com/click");
        errors.sentErrors.clear();
        offers.offerRequests.clear();
        // Sets the inventory fields that the cache reads when caching ends: can-show initiated, no
        // offer available, validUntil 0.
        DraraTixTestHost.setInventory(true, false, 0);
        // Blocks until the new manager's journal has loaded, so no batch is sent while loading (a
        // batch sent then is dropped, as one test shows).
        cache = startCacheManager(context);
    }

    @After
    public void tearDown() {
        // Resumes the disk executor in case a test left it paused by retrieving a file path.
        cache.resumeDiskIOExecutor();
        server.stop();
    }

    /**
     * Sends one batch and waits for every download and pending disk write it caused, so the
     * assertions see a settled state.
     */
    private void directives(OfferToPreload... batch) throws Exception {
        cache.handleOffersToPreloadDirective(Arrays.asList(batch));
        awaitDownloads(cache);
    }

    private static JSONObject json(OfferCacheEntity entity) throws Exception {
        return OfferCacheEntity.toJson(entity);
    }

    private byte[] read(File file) throws Exception {
        try (FileInputStream in = new FileInputStream(file)) {
            return Utils.readFully(in);
        }
    }

    private String journal(String name) throws Exception {
        return new String(read(new File(context.getFilesDir(), name)), StandardCharsets.UTF_8);
    }

    @Test
    public void cachesVideoBehindWrapperAndGivesUpOnFailedTag() throws Exception {
        // The wrapper forwards to inline1, so o1 reaches its video through one level of
        // indirection; o2's tag URL is never served.
        String wrapper = server.putWrapperTag("/wrap1.xml", server.url("/inline1.xml"));
        // The directive is given as "cache" and "CACHE", and both offers are processed, so case
        // does not matter.
        directives(offer("o1", "cache", wrapper), offer("o2", "CACHE", server.url("/missing.xml")));

        OfferCacheEntity o1 = cache.getOfferCacheMap().get("o1");
        assertTrue(o1.isParsed());
        assertEquals(key, o1.getAssetKey());
        // Only the inline tag's URL is recorded, not the wrapper that led to it.
        assertEquals(Collections.singletonList(server.url("/inline1.xml")), o1.getVastTagURIs());
        assertEquals("00:00:10", json(o1).getString("videoDuration"));
        AssetCacheEntity asset = cache.getAssetCacheMap().get(key);
        assertTrue(asset.isCacheComplete());
        assertEquals(Collections.singletonList("o1"), asset.getOffersToPreload());
        // The downloaded bytes sit at the disk cache path derived from the key.
        assertArrayEquals(VIDEO, read(new File(DiskLruCacheHelper.getFilePathDiskCache(key, context))));

        OfferCacheEntity o2 = cache.getOfferCacheMap().get("o2");
        assertFalse(o2.isParsed());
        // A tag that fails to download is retried until three failures, which matches exactly
        // three requests on the server.
        assertEquals(3, o2.getTagDownloadFailures());
        assertEquals(3, server.count("/missing.xml"));

        // The offer journal is a JSON object keyed by offer id and is written after the batch.
        JSONObject offerJournal = new JSONObject(journal(DraraTixHelper.OFFER_JOURNAL));
        assertTrue(offerJournal.getJSONObject("o1").getBoolean("parsed"));
        assertEquals(3, offerJournal.getJSONObject("o2").getInt("tagDownloadFailures"));
    }

    @Test
    public void journalReloadsInFreshInstanceAndPauseHoldsDiskWork() throws Exception {
        directives(offer("o1", "cache", server.url("/inline1.xml")));
        // A finished batch ends with exactly one postCacheRefresh request to the offer controller.
        assertEquals(Collections.singletonList("postCacheRefresh"), offers.offerRequests);

        // A second manager on the same context rebuilds both maps from the journals the first one
        // wrote.
        final CacheManagerImpl fresh = startCacheManager(context);
        assertTrue(fresh.getOfferCacheMap().get("o1").isParsed());
        AssetCacheEntity asset = fresh.getAssetCacheMap().get(key);
        assertTrue(asset.isCacheComplete());
        // Lookup by offer id returns the very instance held in the asset map; an unknown offer id
        // gives null.
        assertSame(asset, fresh.getAssetCacheEntityFromOfferId("o1"));
        assertNull(fresh.getAssetCacheEntityFromOfferId("o9"));

        // The listener runs on the main looper, so results go into array slots that idleUntil
        // polls.
        final String[] path = new String[2];
        // After this call, disk work stays queued until resumeDiskIOExecutor, which the steps
        // below rely on.
        fresh.pauseAndRetrieveAssetFilePath(key, new CacheManager.RetrieveAssetFileListener() {
            @Override
            public void onResult(String result) {
                path[0] = result;
            }
        }, context);
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return path[0] != null;
            }
        });
        assertArrayEquals(VIDEO, read(new File(path[0])));

        // Disk work asked for while paused waits for resume.
        fresh.setAssetIncomplete(key);
        // The sleep gives the journal save time to run if it could; the save must still be
        // pending.
        Thread.sleep(200);
        assertFalse(fresh.journalSaveFuture.isDone());
        fresh.resumeDiskIOExecutor();
        // After resume the queued save finishes, and the asset journal then shows cacheComplete
        // false.
        fresh.journalSaveFuture.get(20, TimeUnit.SECONDS);
        assertFalse(new JSONObject(journal(DraraTixHelper.ASSET_JOURNAL)).getJSONObject(key).getBoolean("cacheComplete"));

        // A key with no asset reports null, which is stored as "none" so that the wait can end.
        fresh.pauseAndRetrieveAssetFilePath("0123456789abcdef0123456789abcdef", new CacheManager.RetrieveAssetFileListener() {
            @Override
            public void onResult(String result) {
                path[1] = result == null ? "none" : result;
            }
        }, context);
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return path[1] != null;
            }
        });
        assertEquals("none", path[1]);
    }

    @Test
    public void clearCacheEmptiesMapsJournalsAndDisk() throws Exception {
        directives(offer("o1", "cache", server.url("/inline1.xml")));
        cache.clearCache(context);
        // clearCache runs in the background; its future yields true once the maps, both journal
        // files and the disk entry are gone.
        assertTrue(cache.clearCacheFuture.get(20, TimeUnit.SECONDS));
        assertTrue(cache.getOfferCacheMap().isEmpty());
        assertTrue(cache.getAssetCacheMap().isEmpty());
        assertFalse(new File(context.getFilesDir(), DraraTixHelper.OFFER_JOURNAL).exists());
        assertFalse(new File(context.getFilesDir(), DraraTixHelper.ASSET_JOURNAL).exists());
        assertFalse(DiskLruCacheHelper.containsKeyDiskCache(key));
    }

    @Test
    public void retainRefreshAndRemoveDirectives() throws Exception {
        directives(offer("o1", "cache", server.url("/inline1.xml")));

        // Retain leaves a complete asset alone, and marks an incomplete one whose file is on disk complete.
        directives(offer("o1", "retain", server.url("/inline1.xml")));
        cache.setAssetIncomplete(key);
        directives(offer("o1", "retain", server.url("/inline1.xml")));
        assertTrue(cache.getAssetCacheMap().get(key).isCacheComplete());
        // Each count stays at one, so neither retain fetched the tag or the video again; the
        // second retain used the file already on disk.
        assertEquals(1, server.count("/inline1.xml"));
        assertEquals(1, server.count("/v1.mp4"));

        // Refresh gives no tag URL yet fetches inline1 a second time, so it uses the URL stored
        // for o1.
        directives(offer("o1", "refresh", null));
        assertEquals(2, server.count("/inline1.xml"));

        // Retain of an unknown offer caches it; both offers share the asset.
        directives(offer("o2", "retain", server.url("/inline1.xml")));
        assertTrue(cache.getOfferCacheMap().get("o2").isParsed());
        // The asset's offer list keeps arrival order, o1 then o2.
        assertEquals(Arrays.asList("o1", "o2"), cache.getAssetCacheMap().get(key).getOffersToPreload());

        // Removing o1 only detaches it from the asset; the file stays because o2 still points at
        // it.
        directives(offer("o1", "remove", null));
        assertFalse(cache.getOfferCacheMap().containsKey("o1"));
        assertEquals(Collections.singletonList("o2"), cache.getAssetCacheMap().get(key).getOffersToPreload());
        assertTrue(DiskLruCacheHelper.containsKeyDiskCache(key));

        // Removing the last offer drops the asset entry and its disk file, and the video was never
        // downloaded twice.
        directives(offer("o2", "remove", null));
        assertTrue(cache.getAssetCacheMap().isEmpty());
        assertFalse(DiskLruCacheHelper.containsKeyDiskCache(key));
        assertEquals(1, server.count("/v1.mp4"));
    }

    @Test
    public void removingAnOfferWhileItsVideoDownloadsKeepsTheNextOffersVideoQueued() throws Exception {
        // Same bytes at a second URL, so this video gets its own key.
        String video2 = server.put("/v2.mp4", "video/mp4", VIDEO);
        String key2 = Utils.convertToMD5(video2);
        directives(offer("o1", "cache", server.url("/inline1.xml")),
                offer("o2", "cache", server.putInlineTag("/inline2.xml", video2, "00:00:10", "00:00:05", "https://example.com/click")));
        // Marking both assets incomplete makes the retains below queue a video download for each.
        cache.setAssetIncomplete(key);
        cache.setAssetIncomplete(key2);

        // o1's video task runs and o2's waits; a new batch removes o1 before o1's task ends.
        cache.handleOffersToPreloadDirective(Arrays.asList(offer("o1", "retain", null), offer("o2", "retain", null)));
        directives(offer("o1", "remove", null));
        // o2's asset must still finish even though o1 was removed mid-download.
        assertTrue(cache.getAssetCacheMap().get(key2).isCacheComplete());
    }

    @Test
    public void wrapperLoopStopsWithError() throws Exception {
        // a.xml wraps b.xml and b.xml wraps a.xml, forming a two-tag loop.
        String first = server.putWrapperTag("/a.xml", server.url("/b.xml"));
        server.putWrapperTag("/b.xml", first);
        directives(offer("o1", "cache", first));

        assertFalse(cache.getOfferCacheMap().get("o1").isParsed());
        // The loop is caught when a.xml comes up a second time, after three fetches, and no
        // request follows.
        assertEquals(Arrays.asList("/a.xml", "/b.xml", "/a.xml"), server.requests);
        // The loop is reported once, as a single parsing error.
        assertEquals(Collections.singletonList("HYPRErrorTypeVastParsingVastTagError 4 Detecting infinite Vast wrapper loop."),
                errors.sentErrors);
    }

    @Test
    public void tagAndVideoErrors() throws Exception {
        // Truncated XML that cannot parse.
        String bad = server.put("/bad.xml", "application/xml", "<VAST><Ad>".getBytes(StandardCharsets.UTF_8));
        // An empty body, which is reported as a different error from bad XML.
        String empty = server.put("/empty.xml", "application/xml", new byte[0]);
        // An HTML page used as an inline tag's media file, to reach the path for a downloaded file
        // that is not a video.
        String page = server.put("/page.html", "text/html", "<html></html>".getBytes(StandardCharsets.UTF_8));
        String pageTag = server.putInlineTag("/inline2.xml", page, "00:00:10", "00:00:05", "https://example.com/click");
        // The media URL has nothing served behind it, so every video download fails.
        String goneTag = server.putInlineTag("/inline3.xml", server.url("/gone.mp4"), "00:00:10", "00:00:05", "https://example.com/click");
        // o5 has a null directive and o6 an unknown one; neither gets an offer entry, and neither
        // adds a request to /bad.xml beyond o1's.
        directives(offer("o1", "cache", bad), offer("o2", "cache", empty), offer("o3", "cache", pageTag),
                offer("o4", "cache", goneTag), offer("o5", null, bad), offer("o6", "unknown", bad));

        // Parse failures are reported and not retried.
        assertEquals(1, json(cache.getOfferCacheMap().get("o1")).getInt("tagParseFailures"));
        assertEquals(1, server.count("/bad.xml"));
        assertEquals(1, server.count("/empty.xml"));
        // Exactly two reports, bad XML first and empty body second; the HTML file and the missing
        // video add none.
        assertEquals(2, errors.sentErrors.size());
        assertTrue(errors.sentErrors.get(0).startsWith("HYPRErrorTypeVastParsingVastTagError 4 "));
        assertTrue(errors.sentErrors.get(1).startsWith("HYPRErrorTypeParsingStatusFailedWithNoData 2 "));
        assertFalse(cache.getOfferCacheMap().containsKey("o5"));
        assertFalse(cache.getOfferCacheMap().containsKey("o6"));

        // A file that is no video is removed and counted once; a failed download is tried three times.
        String pageKey = Utils.convertToMD5(page);
        assertFalse(cache.getAssetCacheMap().get(pageKey).isCacheComplete());
        assertEquals(1, cache.getAssetCacheMap().get(pageKey).getAssetCachingFailures());
        // The file that is not a video is deleted from the disk cache.
        assertFalse(DiskLruCacheHelper.containsKeyDiskCache(pageKey));
        AssetCacheEntity gone = cache.getAssetCacheMap().get(Utils.convertToMD5(server.url("/gone.mp4")));
        assertFalse(gone.isCacheComplete());
        assertEquals(3, gone.getAssetCachingFailures());
        // Three server hits match the three recorded failures.
        assertEquals(3, server.count("/gone.mp4"));
    }

    @Test
    public void batchDroppedWhileJournalLoadsOrDiskCacheIsClosed() throws Exception {
        // Reloads the journal with no listener; a batch sent during the load is dropped.
        cache.loadCacheJournalFromDisk(context, null);
        cache.handleOffersToPreloadDirective(Collections.singletonList(offer("o1", "cache", server.url("/inline1.xml"))));
        // Waiting for both the load future and the cacheLoading flag shows that the batch was
        // discarded, not just delayed.
        cache.journalLoadFuture.get(20, TimeUnit.SECONDS);
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !cache.cacheLoading;
            }
        });
        assertTrue(cache.getOfferCacheMap().isEmpty());

        // With the disk cache closed, the next batch fails at once with a caching error and starts
        // re-initialising the disk cache.
        DiskLruCacheHelper.clearAllCache();
        cache.handleOffersToPreloadDirective(Collections.singletonList(offer("o1", "cache", server.url("/inline1.xml"))));
        assertTrue(cache.getOfferCacheMap().isEmpty());
        assertTrue(errors.sentErrors.get(0).startsWith("HYPRErrorTypeVastCachingAssetError 3 "));
        assertTrue(cache.diskLruInitFuture.get(20, TimeUnit.SECONDS));
        assertTrue(DiskLruCacheHelper.isInitialized());
        // Neither dropped batch fetched anything.
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void unreadableJournalIsReportedAndCacheCleared() throws Exception {
        directives(offer("o1", "cache", server.url("/inline1.xml")));
        // Overwrites the asset journal with text that is not JSON.
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), DraraTixHelper.ASSET_JOURNAL))) {
            out.write("not a journal".getBytes(StandardCharsets.UTF_8));
        }

        CacheManagerImpl fresh = startCacheManager(context);
        assertEquals(Collections.singletonList("HYPRErrorTypeFailureToLoad 2 Error loading asset cache state from disk."),
                errors.sentErrors);
        assertTrue(fresh.getOfferCacheMap().isEmpty());
        assertTrue(fresh.getAssetCacheMap().isEmpty());
        // Size 0 shows that the failed load also wiped the video cached before.
        assertEquals(0, DiskLruCacheHelper.getSize());
    }
}
