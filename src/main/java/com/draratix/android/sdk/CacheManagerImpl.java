/*
 * Keeps the SDK's preload cache in two maps: offers keyed by offer id, and video assets keyed by
 * the MD5 of the video URL. Both maps change only on the main thread and are mirrored to two JSON
 * journals on disk. Server directives enter through handleOffersToPreloadDirective, which starts
 * VAST tag downloads. A parsed tag fills the offer, creates or links its asset entry and passes
 * the video to cacheVideo, whose listener records the outcome and saves the journals. All disk
 * work runs on one shared single-threaded executor in submission order; loadCacheJournalFromDisk
 * should run first, since directives are ignored until its posted updateState installs the maps.
 */
package com.draratix.android.sdk;

import android.content.Context;
import android.os.Handler;

import com.draratix.android.sdk.api.data.AssetCacheEntity;
import com.draratix.android.sdk.api.data.OfferCacheEntity;
import com.draratix.android.sdk.api.data.OfferToPreload;
import com.draratix.android.sdk.api.data.VastVideoTracking;
import com.draratix.android.sdk.utility.BaseThreadPoolExecutor;
import com.draratix.android.sdk.utility.CacheSerializer;
import com.draratix.android.sdk.utility.DraraTixErrorType;
import com.draratix.android.sdk.utility.DraraTixLog;
import com.draratix.android.sdk.utility.PausableExecutor;
import com.draratix.android.sdk.utility.Utils;
import com.draratix.android.sdk.vast.VastVideoDownloadTask;
import com.draratix.android.sdk.vast.VastXMLContent;
import com.draratix.android.sdk.vast.VastXMLDownloadTask;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both cache maps and the download queue are plain unsynchronized collections. Every method that
 * touches them asserts the main thread, and background tasks either work on string snapshots or
 * post their results back. The two static executors are shared by every instance, so disk work and
 * VAST downloads from all instances run on the same two single threads.
 */
public class CacheManagerImpl implements CacheManager {
    /* Executor related fields. */

    /**
     * The single threaded executor for serial writes to disk.
     */
    private static final PausableExecutor diskIoExecutor =
            new PausableExecutor("draratix_disk_io_thread", 1);

    /**
     * Main-thread handler that disk tasks use to post load results and asset file paths back, so
     * listeners and map updates run on the main thread.
     */
    private final Handler mainHandler;

    /**
     * The single threaded executor for downloading VAST tags and videos.
     */
    private static final ExecutorService vastDownloadExecutor = BaseThreadPoolExecutor
            .newFixedThreadPool("draratix_vast_download_thread", 1);

    /* Cache arrays */

    /**
     * The JSON/disk interface for our <code>OfferCacheEntity</code>s.
     */
    private final CacheSerializer<OfferCacheEntity> offerCacheSerializer;

    /**
     * The JSON/disk interface for our <code>AssetCacheEntity</code>s.
     */
    private final CacheSerializer<AssetCacheEntity> assetCacheSerializer;

    /**
     * The list of pending video caching tasks.
     */
    private Queue<VastVideoDownloadTask> pendingVideoDownloads = new LinkedList<>();

    /**
     * Used for tracking the state of the loading task.
     */
    Future<Boolean> journalLoadFuture;

    /**
     * Used for tracking the state of the saving task.
     */
    Future<Boolean> journalSaveFuture;

    /**
     * Used for tracking the state of the asset file retrieve task.
     */
    Future<Boolean> assetFilePathFuture;

    /**
     * Used for tracking the state of the asset file removal task.
     */
    Future<Boolean> removeAssetFuture;

    /**
     * Used for tracking the state of the DiskLruCacheHelper init task.
     */
    Future<Boolean> diskLruInitFuture;

    /**
     * Used for tracking the state of the cache clearer task.
     */
    Future<Boolean> clearCacheFuture;

    /**
     * Flag for tracking current downloads.
     */
    private boolean videoDownloadRunning;

    /**
     * Flag to track if the cache is in the middle of loading.
     */
    boolean cacheLoading;

    /* Journal related structures */

    /**
     * Map containing OfferCacheEntities.
     */
    Map<String, OfferCacheEntity> offerCacheMap = new LinkedHashMap<>(0);

    /**
     * Map containing AssetCacheEntities.
     */
    Map<String, AssetCacheEntity> assetCacheMap = new LinkedHashMap<>(0);

    /**
     * @param mainHandler           Handler of the main thread.
     * @param offerCacheSerializer  Serializer for the offer cache journal.
     * @param assetCacheSerializer  Serializer for the asset cache journal.
     */
    protected CacheManagerImpl(Handler mainHandler, CacheSerializer<OfferCacheEntity> offerCacheSerializer,
                               CacheSerializer<AssetCacheEntity> assetCacheSerializer) {
        // Must be built on the main thread. The maps start empty and are only filled by
        // loadCacheJournalFromDisk.
        Utils.assertRunningOnMainThread();
        this.mainHandler = mainHandler;
        this.offerCacheSerializer = offerCacheSerializer;
        this.assetCacheSerializer = assetCacheSerializer;
    }

    /**
     * Copies preload settings from a <code>OfferToPreload</code> to <code>OfferCacheEntity</code>.
     *
     * @param offer <code>OfferToPreload</code>.
     * @param entity <code>OfferCacheEntity</code>.
     */
    private static void copyPreloadSettings(OfferToPreload offer, OfferCacheEntity entity) {
        // Only the three report and relay flags are copied; the tag URL and cache state of an
        // existing entity are untouched, which is why retain and refresh can apply this to a live
        // entry.
        entity.setReportCachedAssets(offer.reportCachedAssets);
        entity.setRelayForOffersAvailable(offer.relayForOffersAvailable);
        entity.setRelayForCatalogFrame(offer.relayForCatalogFrame);
    }

    @Override
    public void handleOffersToPreloadDirective(List<OfferToPreload> offersToPreload) {
        Utils.assertRunningOnMainThread();
        // Directives that arrive while the journal load is in flight are dropped, not queued,
        // because updateState will replace the maps wholesale and would lose any entries made now.
        if (cacheLoading) {
            DraraTixLog.i("Loading Cache State: " + cacheLoading);
            return;
        } else if (!DiskLruCacheHelper.isInitialized()) {
            // If the disk cache is not ready, its initialization is queued on the disk thread and
            // this whole batch of directives is skipped and reported. The logged state is read
            // without waiting on the future.
            diskLruInitFuture = diskIoExecutor.submit(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return DiskLruCacheHelper.initialize(DraraTixHelper.getContext());
                }
            });
            final String message = "DiskLruCache Init State: " + DiskLruCacheHelper.isInitialized();
            DraraTixLog.e(message);
            DependencyHolder.getInstance().clientErrorController.sendClientError(
                    DraraTixErrorType.HYPRErrorTypeVastCachingAssetError, message, 3);
            return;
        }

        // Each offer is handled on its own. A null directive is logged and skipped, directives are
        // matched ignoring case, and a directive matching none of the four names is ignored
        // without a log.
        for (final OfferToPreload offer : offersToPreload) {
            final String directive = offer.directive;
            if (directive == null) {
                DraraTixLog.e("Directive is null for offer: " + offer.id);
                continue;
            }

            if ("cache".equalsIgnoreCase(directive)) {
                handleCacheDirective(offer);
            } else if ("retain".equalsIgnoreCase(directive)) {
                Utils.assertRunningOnMainThread();
                DraraTixLog.d("RETAIN DIRECTIVE");
                // Retain keeps an existing entry and repairs only what is missing. An unparsed
                // offer, or a parsed one whose asset entry is gone, gets its tag downloaded again.
                // An incomplete asset gets its video queued, and a parsed offer with a complete
                // asset needs no work.
                final OfferCacheEntity entity = offerCacheMap.get(offer.id);
                if (entity != null) {
                    copyPreloadSettings(offer, entity);
                    if (!entity.isParsed()) {
                        downloadVastTag(offer.id);
                    } else {
                        final AssetCacheEntity tempAssetEntity = assetCacheMap.get(entity.getAssetKey());
                        if (tempAssetEntity == null) {
                            downloadVastTag(offer.id);
                        } else if (!tempAssetEntity.isCacheComplete()) {
                            cacheVideo(entity.getAssetKey(), tempAssetEntity.getAssetUrl(), offer.id);
                        }
                    }
                } else {
                    // removeOffer does nothing for an id that is not in the map, so an unknown id
                    // under retain ends up handled exactly like a cache directive.
                    removeOffer(offer.id);
                    handleCacheDirective(offer);
                }
            } else if ("refresh".equalsIgnoreCase(directive)) {
                Utils.assertRunningOnMainThread();
                DraraTixLog.d("REFRESH DIRECTIVE");
                // Refresh always downloads the tag again. Settings are copied only when the offer
                // exists; for an unknown id, downloadVastTag finds no entity, calls removeOffer
                // and logs an error.
                final OfferCacheEntity entity = offerCacheMap.get(offer.id);
                if (entity != null) {
                    copyPreloadSettings(offer, entity);
                }

                downloadVastTag(offer.id);
            } else if ("remove".equalsIgnoreCase(directive)) {
                removeOffer(offer.id);
            }
        }
    }

    /**
     * Handles the "cache" directive: creates a new offer entity and downloads its vast tag.
     *
     * @param offer             offer to preload
     */
    private void handleCacheDirective(OfferToPreload offer) {
        Utils.assertRunningOnMainThread();
        DraraTixLog.d("CACHE DIRECTIVE");

        // Replaces any entry already stored under this id with a fresh one built from the
        // directive, then starts the tag download for it.
        getOfferCacheMap().put(offer.id, createNewOffer(offer));
        downloadVastTag(offer.id);
    }

    /**
     * Creates a new entity with the vast url.
     *
     * @param offer offer to download.
     * @return {@link OfferCacheEntity}.
     */
    private static OfferCacheEntity createNewOffer(OfferToPreload offer) {
        Utils.assertRunningOnMainThread();

        // The entity starts with only the tag URL and flags. Parse data, the asset key and the
        // counters are filled in later by updateOfferWithContent or the failure callbacks.
        OfferCacheEntity entity = new OfferCacheEntity();
        entity.setUrl(offer.vastTagUrl);
        copyPreloadSettings(offer, entity);
        return entity;
    }

    /**
     * Requests offers again once no downloads are running and no valid offer inventory is available.
     */
    private static void refreshOffersIfNeeded() {
        Utils.assertRunningOnMainThread();
        // All four conditions must hold: no tag download task is listed, no video download task is
        // listed, a can-show-ad check has been started, and either no offer is available or the
        // cached inventory is no longer valid. For example, when the last video finishes while an
        // offer is available and the inventory is still valid, no request is made.
        if (VastXMLDownloadTask.vastXMLDownloadTaskList.size() == 0
                && VastVideoDownloadTask.vastVideoDownloadTaskList.size() == 0
                && DependencyHolder.getInstance().offerController.isCanShowAdInitiated()
                && (!DependencyHolder.getInstance().offerController.isOfferAvailable()
                        || !DependencyHolder.getInstance().offerController.cacheInventoryTimeValid())) {

            DependencyHolder.getInstance().offerController.requestOffers("postCacheRefresh");
        }
    }

    @Override
    public void clearCache(final Context context) {
        Utils.assertRunningOnMainThread();
        DraraTixLog.d("clearCache");
        Utils.assertRunningOnMainThread();

        // Cancel all active downloads.
        VastXMLDownloadTask.cancelAllTasks();
        VastVideoDownloadTask.cancelAllTasks();
        // Clearing the queue and the flag lets the next cacheVideo call start its task at once,
        // without waiting for a post-execute callback from a cancelled task.
        pendingVideoDownloads.clear();
        videoDownloadRunning = false;

        // The maps are emptied before the save, so the journals written next hold empty objects.
        offerCacheMap.clear();
        assetCacheMap.clear();

        // The disk executor is serial, so when this save is not skipped its write runs before the
        // clearing task below. That task then deletes both journal files, leaving an empty disk
        // cache with no journals.
        saveCacheJournal(true, true);
        clearCacheFuture = diskIoExecutor.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The disk cache is wiped and initialized again, so later writes have a usable
                // cache. The future's value is the result of that initialization, and a failed
                // journal deletion is only logged.
                DiskLruCacheHelper.clearAllCache();
                boolean result = DiskLruCacheHelper.initialize(context);

                if (!offerCacheSerializer.deleteCacheFile()) {
                    DraraTixLog.e("Error deleting file in internal storage");
                }
                if (!assetCacheSerializer.deleteCacheFile()) {
                    DraraTixLog.e("Error deleting file in internal storage");
                }
                return result;
            }
        });

    }

    /**
     * Remove offerId string from list of offers in <code>AssetCacheEntity</code> then removes the asset reference
     * if there are no more offers left.
     *
     * @param offerId           Offer id associated with the offer.
     * @param fallbackAssetKey  Redundancy key in case the <code>AssetCacheEntity</code> is not in the hash map.
     */
    protected final void removeOfferFromAssets(final String offerId, final String fallbackAssetKey) {
        Utils.assertRunningOnMainThread();
        // Every asset entry is visited. In each one, at most the first matching occurrence of the
        // offer id is removed, because the inner scan stops at the first match and j.remove()
        // deletes that element.
        Iterator<AssetCacheEntity> i = assetCacheMap.values().iterator();
        Iterator<String> j;
        if (assetCacheMap.size() > 0) {
            // Check every asset, since several offers may point to the same asset.
            while (i.hasNext()) {
                AssetCacheEntity assetCacheEntity = i.next();
                if (assetCacheEntity != null) {
                    j = assetCacheEntity.getOffersToPreload().iterator();
                    boolean containsOffer = false;
                    while (j.hasNext()) {
                        if (j.next().equals(offerId)) {
                            containsOffer = true;
                            break;
                        }
                    }
                    if (containsOffer) {
                        j.remove();
                    }

                    // Any asset whose offer list is empty after the check is dropped from the map
                    // and its file removed, even if it never listed this offer. The disk key is
                    // the MD5 of the asset URL, the same form downloadVastTag uses for map keys.
                    if (assetCacheEntity.getOffersToPreload().size() == 0) {
                        i.remove();
                        // Remove asset if there are no more references.
                        removeAssetFromDisk(Utils.convertToMD5(assetCacheEntity.getAssetUrl()));
                    }
                }
            }
        } else {
            // The fallback key is used only when the asset map is completely empty. If the map has
            // entries but none of them lists this offer, nothing is removed from disk.
            if (fallbackAssetKey != null) {
                // Remove asset with fallback key if there are no more references.
                removeAssetFromDisk(fallbackAssetKey);
            }
        }
    }

    /**
     * Caches the video of an asset unless it is already cached.
     *
     * @param key       Asset url md5.
     * @param videoUrl  Asset url.
     * @param offerId   Offer id associated with the video being cached.
     */
    @SuppressWarnings("ConstantConditions")
    protected final void cacheVideo(final String key, final String videoUrl, final String offerId) {
        Utils.assertRunningOnMainThread();

        // An asset key absent from the map means no parsed offer created the entry, so there is
        // nothing to download and the call returns quietly.
        final AssetCacheEntity assetCacheEntity = this.assetCacheMap.get(key);
        if (assetCacheEntity == null) {
            return;
        }

        if (!assetCacheEntity.isCacheComplete()) {
            // A new task and listener are built on every call. The listener closes over offerId
            // and videoUrl, which the retry path passes back into cacheVideo.
            final VastVideoDownloadTask videoDownloadTask =
                new VastVideoDownloadTask(DraraTixHelper.getContext(),
                    new VastVideoDownloadTask.VastVideoDownloadTaskListener() {

                        /**
                         * Gets the <code>AssetCacheEntity</code> associated with the asset key
                         *
                         * @param assetKey          Asset cache key.
                         * @return                  The associated asset cache entity.
                         */
                        private AssetCacheEntity getEntityForAssetKey(final String assetKey) {
                            // The method returns null when the offer
                            // was removed or its asset entry is gone while the download ran, after
                            // dropping this offer's reference from the assets. Callers then do
                            // nothing.
                            Utils.assertRunningOnMainThread();
                            AssetCacheEntity tempAssetEntity = null;
                            if (!offerCacheMap.containsKey(offerId)) {
                                removeOfferFromAssets(offerId, assetKey);
                            } else {
                                tempAssetEntity = assetCacheMap.get(assetKey);

                                if (tempAssetEntity == null) {
                                    removeOfferFromAssets(offerId, assetKey);
                                }
                            }
                            return tempAssetEntity;
                        }

                        @Override
                        public void onVastVideoDownloadAlreadyCached(final String assetKey, final long length) {
                            Utils.assertRunningOnMainThread();
                            // If the file was already cached, the asset is marked complete, with
                            // the reported length and a reset failure count, unless it was
                            // complete already. Either way, this offer is added to the asset's
                            // list and the asset journal is saved.
                            final AssetCacheEntity tempAssetEntity = getEntityForAssetKey(assetKey);

                            if (tempAssetEntity != null) {
                                DraraTixLog.d("Video already cached for url: " + tempAssetEntity.getAssetUrl());
                                if (!tempAssetEntity.isCacheComplete()) {
                                    tempAssetEntity.setLength(length);
                                    tempAssetEntity.setLastCacheDate(Utils.getCurrentDateAsString());
                                    tempAssetEntity.setAssetCachingFailures(0);
                                    tempAssetEntity.setCacheComplete(true);
                                }
                                tempAssetEntity.addOffersToPreload(offerId);
                                refreshOffersIfNeeded();
                                saveCacheJournal(false, true);
                            }
                        }

                        @Override
                        public void onVastVideoDownloadFailure(final String assetKey,
                                                               final boolean removeFromDisk, final boolean removeAndRetry) {
                            Utils.assertRunningOnMainThread();
                            final AssetCacheEntity tempAssetEntity = getEntityForAssetKey(assetKey);
                            if (tempAssetEntity == null) {
                                return;
                            }
                            DraraTixLog.w("Error caching video for url: " + tempAssetEntity.getAssetUrl());
                            // The failure count grows on every failure. When the file must be
                            // removed, no retry follows. Otherwise a retry starts while
                            // removeAndRetry is false and the count is at most 2: counting from
                            // zero, the first and second failures retry, and the third only saves
                            // the journal.
                            tempAssetEntity.incrementAssetCachingFailures();
                            if (removeFromDisk) {
                                removeAssetFromDisk(assetKey);
                                saveCacheJournal(false, true);
                            } else {
                                if (!removeAndRetry && (tempAssetEntity.getAssetCachingFailures() <= 2)) {
                                    // Retry the download.
                                    cacheVideo(assetKey, videoUrl, offerId);
                                } else {
                                    saveCacheJournal(false, true);
                                }
                            }
                        }

                        @Override
                        public void onVastVideoDownloadPostExecute() {
                            Utils.assertRunningOnMainThread();

                            // Starts the next pending download whose asset still needs caching.
                            DraraTixLog.d("onVastVideoDownloadPostExecute");
                            // Tasks whose asset left the map (as it does when its last offer is
                            // removed) or is already complete are dropped without running. The
                            // loop stops at the first task it starts or when the queue is empty.
                            boolean canCacheVideo = true;
                            while (canCacheVideo) {
                                if (pendingVideoDownloads.size() > 0) {
                                    VastVideoDownloadTask nextVideoDownloadTask =
                                            pendingVideoDownloads.remove();
                                    AssetCacheEntity assetCacheEntity =
                                            assetCacheMap.get(nextVideoDownloadTask.key);

                                    if (assetCacheEntity != null && !assetCacheEntity.isCacheComplete()) {
                                        nextVideoDownloadTask.executeOnExecutor(
                                                vastDownloadExecutor);

                                        // If task is executed, then set canCacheVideo to false to
                                        // break loop.
                                        canCacheVideo = false;
                                    }
                                } else {
                                    canCacheVideo = false;
                                }
                            }

                            // The flag is cleared whenever the queue ends up empty, including
                            // right after the loop has started its last queued task. Later
                            // cacheVideo calls then hand their tasks straight to the
                            // single-threaded executor, which still runs them one after another.
                            if (pendingVideoDownloads.size() == 0) {
                                videoDownloadRunning = false;
                            }
                        }

                        /**
                         * Success handler for caching videos.
                         *
                         * @param assetKey  Asset cache key.
                         * @param length    Length of the cached video.
                         * @param playable  The playability of the video.
                         */
                        @Override
                        public void onVastVideoDownloadSuccess(final String assetKey,
                                                               final long length, final boolean playable) {
                            Utils.assertRunningOnMainThread();
                            final AssetCacheEntity tempAssetEntity = getEntityForAssetKey(assetKey);

                            if (tempAssetEntity != null) {
                                // A playable download marks the asset complete with its length and
                                // date, resets its failure count and links this offer. An
                                // unplayable one deletes the file and counts a failure without
                                // retrying. The asset journal is saved in both cases.
                                if (playable) {
                                    DraraTixLog.d("Video successfully cached for url: " + tempAssetEntity.getAssetUrl());
                                    tempAssetEntity.addOffersToPreload(offerId);

                                    tempAssetEntity.setLength(length);
                                    tempAssetEntity.setLastCacheDate(Utils.getCurrentDateAsString());
                                    tempAssetEntity.setAssetCachingFailures(0);
                                    tempAssetEntity.setCacheComplete(true);
                                    refreshOffersIfNeeded();
                                } else {
                                    DraraTixLog.d("Video is not playable for url: " + tempAssetEntity.getAssetUrl());
                                    removeAssetFromDisk(assetKey);
                                    tempAssetEntity.incrementAssetCachingFailures();
                                }
                                saveCacheJournal(false, true);
                            }
                        }
                    }, key, videoUrl);

            // A task starts at once only when the queue is empty and no download is flagged as
            // running. Otherwise it waits in the queue until onVastVideoDownloadPostExecute picks
            // it up.
            if (pendingVideoDownloads.size() == 0 && !videoDownloadRunning) {
                videoDownloadRunning = true;
                videoDownloadTask.executeOnExecutor(vastDownloadExecutor);
            } else {
                pendingVideoDownloads.add(videoDownloadTask);
            }
        } else {
            // An asset that is already complete needs no download, but the offer may now be
            // showable, so offers are requested again if needed.
            refreshOffersIfNeeded();
        }
    }

    /**
     * Downloads the vast xml file for the offer.
     *
     * @param offerId   Offer id for the offer.
     */
    protected final void downloadVastTag(final String offerId) {
        Utils.assertRunningOnMainThread();
        final OfferCacheEntity entity = this.offerCacheMap.get(offerId);

        // A missing entity or URL removes the offer (a no-op if it is absent) and stops here, so
        // the listener below can use entity without a null check.
        if (entity == null || entity.getUrl() == null) {
            removeOffer(offerId);
            DraraTixLog.e("OfferCacheEntity or offer url is null for key: " + offerId);
            return;
        }

        // The listener holds this entity object, so its callbacks update that object even if the
        // map entry is replaced meanwhile, for example by a later cache directive for the same id.
        VastXMLDownloadTask task = new VastXMLDownloadTask(new VastXMLDownloadTask.VastXmlDownloadListener() {
            @Override
            public void onVastXmlDownloadComplete(final VastXMLContent vastXMLContent) {
                Utils.assertRunningOnMainThread();
                DraraTixLog.d("Vast xml download complete for url: " + entity.getUrl());
                // The asset key is the MD5 of the video URL, so offers whose tags point to the
                // same video share one asset entry and one disk file. The offer is updated before
                // the video is requested, because cacheVideo returns early unless
                // updateOfferWithContent has put the asset entry in the map.
                final String key = Utils.convertToMD5(vastXMLContent.getVideoURL());
                updateOfferWithContent(entity, vastXMLContent, key);
                saveCacheJournal(true, true);
                cacheVideo(key, vastXMLContent.getVideoURL(), offerId);
            }

            @Override
            public void onVastXmlDownloadFailure(final String message) {
                Utils.assertRunningOnMainThread();
                DraraTixLog.d("Vast xml download failure for url: " + entity.getUrl());
                // The tag download failure counter decides retries: counting from zero, the first
                // two failures retry at once, and the third saves only the offer journal. Each
                // retry fetches the URL currently stored on the entity, which after wrapper hops
                // is the last wrapper's target.
                entity.incrementTagDownloadFailures();
                if (entity.getTagDownloadFailures() <= 2) {
                    // Retry the download.
                    downloadVastTag(offerId);
                } else {
                    saveCacheJournal(true, false);
                }
            }

            @Override
            public void onVastXmlParseFailure(final String vastTagUrl, final String message, final int responseCode) {
                Utils.assertRunningOnMainThread();
                // Parse failures are never retried. A response code of 0 is reported as a failure
                // with no data and any other code as a tag parsing error; the offer journal is
                // then saved with the raised counter.
                entity.incrementTagParseFailures();
                if (responseCode == 0) {
                    DependencyHolder.getInstance().clientErrorController.sendClientError(
                            DraraTixErrorType.HYPRErrorTypeParsingStatusFailedWithNoData, message, 2);
                } else {
                    DependencyHolder.getInstance().clientErrorController.sendClientError(DraraTixErrorType.HYPRErrorTypeVastParsingVastTagError, message, 4);
                }
                saveCacheJournal(true, false);
            }

            @Override
            public void onVastXmlWrapper(final VastXMLContent vastXMLContent) {
                Utils.assertRunningOnMainThread();
                DraraTixLog.d("Vast wrapper for url: " + entity.getUrl());
                // Each wrapper hop records its target URI, and a target already recorded ends the
                // chain with an error report, leaving the offer unparsed. The starting tag URL is
                // never recorded here, so in a chain from A to B and back to A, the loop is caught
                // only when A points to B a second time.
                if (entity.getVastTagURIs().contains(vastXMLContent.getVastTagURI())) {
                    DraraTixLog.e("Detecting infinite Vast wrapper loop.");
                    DependencyHolder.getInstance().clientErrorController.sendClientError(
                            DraraTixErrorType.HYPRErrorTypeVastParsingVastTagError, "Detecting infinite Vast wrapper loop.", 4);
                } else {
                    // Tracking pixels from the wrapper are combined with those already on the
                    // entity through getVastVideoTracking. The entity's URL is then pointed at the
                    // wrapper's target before the next download.
                    VastVideoTracking tracking = VastVideoTracking.getVastVideoTracking(entity.getVastVideoTracking(), vastXMLContent.getTrackingPixels());
                    entity.setVastVideoTracking(tracking);
                    entity.setUrl(vastXMLContent.getVastTagURI());
                    entity.addVastTagURI(vastXMLContent.getVastTagURI());
                    downloadVastTag(offerId);
                }
            }
        }, offerId);

        // Tag and video tasks share one single-threaded executor, so a tag download waits behind
        // any video download that is running.
        task.executeOnExecutor(vastDownloadExecutor, entity.getUrl());
    }

    /**
     * Updates an offer with the content from a vast tag.
     *
     * @param entity            OfferCacheEntity to update
     * @param vastXMLContent    VastXMLContent to check field values against
     * @param key               md5 hashed url for an offer
     */
    private void updateOfferWithContent(final OfferCacheEntity entity, final VastXMLContent vastXMLContent, final String key) {
        Utils.assertRunningOnMainThread();
        // Success resets both failure counters and marks the offer parsed. setAssetKey stores the
        // current key, while addAssetKey also adds it to the entity's collection of keys.
        final VastVideoTracking tracking = VastVideoTracking.getVastVideoTracking(vastXMLContent.getTrackingPixels());
        final String currentDate = Utils.getCurrentDateAsString();
        if (entity != null) {
            entity.setLastParseDate(currentDate);
            entity.setVastVideoTracking(tracking);
            entity.setAssetKey(key);
            entity.addAssetKey(key);
            entity.setTagDownloadFailures(0);
            entity.setTagParseFailures(0);
            entity.setParsed(true);
            entity.setSkipOffset(vastXMLContent.getSkipOffset());
            entity.setVideoDuration(vastXMLContent.getVideoDuration());
            entity.setClickThroughUrl(vastXMLContent.getClickThrough());
            entity.setVastXmlTag(vastXMLContent.xmlString);

            AssetCacheEntity assetCacheEntity = assetCacheMap.get(key);

            if (assetCacheEntity == null) {
                // Create the asset entry if no other offer uses this video yet.
                assetCacheEntity = new AssetCacheEntity();
                assetCacheEntity.setAssetUrl(vastXMLContent.getVideoURL());
                assetCacheMap.put(key, assetCacheEntity);
            }

            // The offer id added here comes from the parsed content, not from the entity. An
            // existing asset entry gains a reference without any change to its cache state.
            assetCacheEntity.addOffersToPreload(vastXMLContent.offerId);
            return;
        }

        // Reached only when entity is null, which downloadVastTag rules out before any of its
        // callbacks can call this.
        final String errorMsg = "Cannot find vastCacheEntity inside the hashmap, something is wrong! PreloadOffer id: " + vastXMLContent.offerId;
        DraraTixLog.e(errorMsg);
        DependencyHolder.getInstance().clientErrorController.sendClientError(DraraTixErrorType.HYPRErrorTypeUnspecified, errorMsg, 4);
    }

    /**
     * Deletes an offer from hash maps if it exists
     *
     * @param offerId The id associated to the offer being deleted.
     */
    private void removeOffer(final String offerId) {
        Utils.assertRunningOnMainThread();
        DraraTixLog.d("REMOVE DIRECTIVE");
        // Unknown ids are ignored without saving. Otherwise the offer's asset references are
        // released with no fallback key, so disk removal depends on the asset map still holding
        // the entry.
        final OfferCacheEntity entity = offerCacheMap.get(offerId);
        if (entity != null) {
            offerCacheMap.remove(offerId);
            removeOfferFromAssets(offerId, null);
            saveCacheJournal(true, true);
        }
    }

    /**
     * Saves the caching journal on the disk I/O thread.
     *
     * @param saveOffers    Whether to save the offer cache journal.
     * @param saveAssets    Save the asset cache  journal.
     */
    protected final void saveCacheJournal(final boolean saveOffers, final boolean saveAssets) {
        Utils.assertRunningOnMainThread();

        // Skip saving while vast tag downloads are running.
        if (VastXMLDownloadTask.vastXMLDownloadTaskList.size() > 0) {
            return;
        }
        final String offerCache;
        final String assetCache;
        // The maps are turned into JSON strings here on the main thread, so the disk task writes a
        // snapshot and never touches the live maps. An entity that fails to serialize is logged
        // and left out, while the rest of the journal is still written.
        if (saveOffers) {
            final Map<String, OfferCacheEntity> offers = this.getOfferCacheMap();
            final JSONObject offerJson = new JSONObject();
            for (String offerId : offers.keySet()) {
                try {
                    offerJson.put(offerId, OfferCacheEntity.toJson(offers.get(offerId)));
                } catch (JSONException e) {
                    DraraTixLog.e("Exception attempting to serialize OfferCacheEntity to String", e);
                }
            }
            offerCache = offerJson.toString();
        } else {
            offerCache = null;
        }

        if (saveAssets) {
            final Map<String, AssetCacheEntity> assets = this.getAssetCacheMap();
            final JSONObject assetJson = new JSONObject();
            for (String assetKey : assets.keySet()) {
                try {
                    assetJson.put(assetKey, AssetCacheEntity.toJson(assets.get(assetKey)));
                } catch (JSONException e) {
                    DraraTixLog.e("Exception attempting to serialize AssetCacheEntity to String", e);
                }
            }
            assetCache = assetJson.toString();
        } else {
            assetCache = null;
        }

        // Each save is a separate disk task, and the serial executor writes them in submission
        // order, so the most recently requested save ends up on disk. A journal whose flag is
        // false is not written.
        journalSaveFuture = diskIoExecutor.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // This sets the priority of the shared disk thread itself, so it also holds for
                // every later task that runs on it.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                try {
                    if (saveOffers) {
                        offerCacheSerializer.writeCacheJournalToInternalStorage(offerCache);
                    }
                    if (saveAssets) {
                        assetCacheSerializer.writeCacheJournalToInternalStorage(assetCache);
                    }
                    DraraTixLog.d("Cache Journal saved to file");
                } catch (Exception e) {
                    DraraTixLog.e("There was an error saving the cache journal", e);
                    DependencyHolder.getInstance().clientErrorController.sendClientError(
                            DraraTixErrorType.HYPRErrorTypeVastCachingVastTagError, "There was an error saving the cache journal", 4);
                    return false;
                }
                return true;
            }
        });
    }

    public AssetCacheEntity getAssetCacheEntityFromOfferId(String offerId) {
        Utils.assertRunningOnMainThread();
        // Scans assets in the map's insertion order and returns the first one whose offer list
        // contains the id, or null if none does. When several assets list the offer, the earliest
        // inserted one wins.
        Iterator<AssetCacheEntity> i = assetCacheMap.values().iterator();
        Iterator<String> j;
        while (i.hasNext()) {
            AssetCacheEntity assetCacheEntity = i.next();
            j = assetCacheEntity.getOffersToPreload().iterator();
            while (j.hasNext()) {
                if (j.next().equals(offerId)) {
                    return assetCacheEntity;
                }
            }
        }
        return null;
    }

    @Override
    public Map<String, AssetCacheEntity> getAssetCacheMap() {
        return assetCacheMap;
    }

    @Override
    public Map<String, OfferCacheEntity> getOfferCacheMap() {
        return offerCacheMap;
    }

    @Override
    public void loadCacheJournalFromDisk(final Context context, final CacheLoadListener listener) {
        Utils.assertRunningOnMainThread();

        // The flag is set before submission and cleared only in updateState on the main thread, so
        // directives are held off for the whole load.
        cacheLoading = true;
        journalLoadFuture = diskIoExecutor.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The disk cache is initialized on the disk thread before the journals are read,
                // so the size check below sees the cache's actual contents.
                DiskLruCacheHelper.initialize(context);
                JSONObject offerCacheJSONObject;
                try {
                    offerCacheJSONObject = offerCacheSerializer.loadCacheJournalFromDisk(context);
                } catch (IOException e) {
                    DraraTixLog.e("IOException error in loading LinkedHashMap<String, OfferCacheEntity>.", e);
                    offerCacheJSONObject = null;
                } catch (JSONException e) {
                    DraraTixLog.e("JSONException error in loading LinkedHashMap<String, OfferCacheEntity>.", e);
                    offerCacheJSONObject = null;
                }
                JSONObject assetCacheJSONObject;
                try {
                    assetCacheJSONObject = assetCacheSerializer.loadCacheJournalFromDisk(context);
                } catch (IOException e) {
                    DraraTixLog.e("IOException error in loading LinkedHashMap<String, AssetCacheEntity>.", e);
                    assetCacheJSONObject = null;
                } catch (JSONException e) {
                    DraraTixLog.e("JSONException error in loading LinkedHashMap<String, AssetCacheEntity>.", e);
                    assetCacheJSONObject = null;
                }

                // Any read failure, already logged above, becomes a reported empty journal, so
                // both maps can still be built.
                if (offerCacheJSONObject == null) {
                    DraraTixLog.e("Error loading offer cache state from disk.");
                    DependencyHolder.getInstance().clientErrorController.sendClientError(
                            DraraTixErrorType.HYPRErrorTypeFailureToLoad, "Error loading offer cache state from disk.", 2);
                    offerCacheJSONObject = new JSONObject();
                }
                if (assetCacheJSONObject == null) {
                    DraraTixLog.e("Error loading asset cache state from disk.");
                    DependencyHolder.getInstance().clientErrorController.sendClientError(
                            DraraTixErrorType.HYPRErrorTypeFailureToLoad, "Error loading asset cache state from disk.", 2);
                    assetCacheJSONObject = new JSONObject();
                }

                // Starting from empty maps means a populate error leaves that map empty, and the
                // check below treats that like a missing journal.
                Map<String, OfferCacheEntity> currOfferCacheMap = new LinkedHashMap<>(0);
                Map<String, AssetCacheEntity> currAssetCacheMap = new LinkedHashMap<>(0);

                try {
                    currOfferCacheMap = offerCacheSerializer.populateOfferCacheJournal(offerCacheJSONObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    currAssetCacheMap = assetCacheSerializer.populateAssetCacheJournal(assetCacheJSONObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // If either journal is empty while the disk cache still holds data,
                // the state is inconsistent and the disk cache is cleared.
                if ((currOfferCacheMap.size() == 0 || currAssetCacheMap.size() == 0) && DiskLruCacheHelper.getSize() > 0) {
                    DraraTixLog.e("Error loading cache state from disk. Clearing cache.");

                    // For example, if the offer journal file was lost but the disk still holds
                    // videos, the offer map is empty. Every cached file is then deleted and both
                    // maps are reset, even if the asset journal loaded fine.
                    DiskLruCacheHelper.clearAllCache();
                    DiskLruCacheHelper.initialize(context);

                    currOfferCacheMap = new LinkedHashMap<>(0);
                    currAssetCacheMap = new LinkedHashMap<>(0);
                }

                final Map<String, OfferCacheEntity> finalOfferMap = currOfferCacheMap;
                final Map<String, AssetCacheEntity> finalAssetMap = currAssetCacheMap;

                // The new maps are handed over by posting to the main thread, which keeps every
                // map write there. The task's own value is true even when journals failed to load.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        CacheManagerImpl.this.updateState(finalOfferMap, finalAssetMap, listener);
                    }
                });
                return true;
            }
        });
    }

    @Override
    public void pauseAndRetrieveAssetFilePath(
            final String key, final RetrieveAssetFileListener listener, final Context context) {
        Utils.assertRunningOnMainThread();
        // The lookup runs as a disk task, so it comes after earlier writes and removals. It pauses
        // the shared disk executor before looking and does not resume it; resumeDiskIOExecutor is
        // the counterpart.
        assetFilePathFuture = diskIoExecutor.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                final String filePath;
                try {
                    pauseDiskIOExecutor();
                    // A key not in the disk cache gives a null path. Any error also reports null
                    // to the listener before being rethrown into the future, so the listener is
                    // called once in every case.
                    if (DiskLruCacheHelper.containsKeyDiskCache(key)) {
                        filePath = DiskLruCacheHelper.getFilePathDiskCache(key, context);
                    } else {
                        filePath = null;
                    }
                } catch (Throwable e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onResult(null);
                        }
                    });
                    throw e;
                }

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onResult(filePath);
                    }
                });
                return true;
            }
        });
    }

    @Override
    public void removeAssetFromDisk(final String key) {
        Utils.assertRunningOnMainThread();
        DraraTixLog.d("Removing asset from disk with key: " + key);
        // Removal runs on the disk thread after any earlier queued work, and the asset map is not
        // touched here. An IO error is logged and reported, and the future's value becomes false.
        removeAssetFuture = diskIoExecutor.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                try {
                    DiskLruCacheHelper.removeFromDiskCache(key);
                } catch (IOException e) {
                    final String errorMsg = "There was an error removing the asset with assetKey: " + key;
                    DraraTixLog.e(errorMsg, e);
                    DependencyHolder.getInstance().clientErrorController.sendClientError(
                            DraraTixErrorType.HYPRErrorTypeVastCachingVastTagError, errorMsg, 4);
                    return false;
                }
                return true;
            }
        });
    }

    /**
     * Replaces the cache maps with the loaded ones and notifies the listener.
     *
     * @param currOfferCacheMap  Map of currently loaded OfferCacheEntities
     * @param currAssetCacheMap  Map of currently loaded AssetCacheEntities
     * @param listener           The listener to report back to.
     *
     */
    private void updateState(Map<String, OfferCacheEntity> currOfferCacheMap,
                             Map<String, AssetCacheEntity> currAssetCacheMap, CacheLoadListener listener) {
        Utils.assertRunningOnMainThread();
        // The maps are replaced, not merged, so entries put into the old maps before the load
        // finished are discarded. The listener is told only after the flag is cleared, so it can
        // issue directives right away.
        offerCacheMap = currOfferCacheMap;
        assetCacheMap = currAssetCacheMap;
        cacheLoading = false;

        if (listener != null) {
            listener.onCacheJournalLoaded();
        }
    }

    @Override
    public void pauseDiskIOExecutor() {
        // Pause and resume act on the static executor, so they affect the disk work of every
        // instance.
        diskIoExecutor.pause();
    }

    @Override
    public void resumeDiskIOExecutor() {
        diskIoExecutor.resume();
    }

    /**
     * Sets asset cache entity status to incomplete.
     *
     * @param assetKey Key of the asset.
     */
    @Override
    public void setAssetIncomplete(final String assetKey) {
        Utils.assertRunningOnMainThread();
        if (assetCacheMap != null) {
            // An unknown key does nothing. Otherwise the asset is marked incomplete and only the
            // asset journal is saved, so the next retain directive or cacheVideo call downloads
            // the video again.
            final AssetCacheEntity entity = assetCacheMap.get(assetKey);
            if (entity != null) {
                entity.setCacheComplete(false);
                saveCacheJournal(false, true);
            }
        }
    }
}
