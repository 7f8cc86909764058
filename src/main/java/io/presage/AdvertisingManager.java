/*
 * Manages one ad unit's ads against the SDK's web services: cached loading, showing, the canShow
 * check, direct ad_to_serve requests and EULA requests. The load, show and canShow paths all go
 * through fetchAdSync, which posts an ad_sync request or reuses the last response within the sync
 * interval. parseAdSync then rewrites cached campaign URLs to local files, and isValidAdSync sets
 * syncValid. precacheAds next downloads the response's cache entries, and showAdFromSync hands the
 * response to the AdRenderer. Work runs on a cached thread pool, the shared ad_sync state is used
 * under the instance lock on those three paths, and each listener callback is posted to the main
 * looper.
 */
package io.presage;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import network.RequestParams;

import io.presage.ads.optinvideo.RewardItem;
import io.presage.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Public entry point for the app, and also the renderer's EULA and ad callback target, so the
 * renderer's events come back through the overridden methods at the end.
 */
public class AdvertisingManager implements IEulaHandler, io.presage.callbacks
        .AdRenderCallback, io.presage.callbacks.AdResultCallback {
    
    public static final String TAG = AdvertisingManager.class.getSimpleName();

    /**
     * Passed to AdRenderer.show. Direct is used for ads fetched by ad_to_serve, and Precach for
     * ads from ad_sync rendered through show.
     */
    public enum ShowMode {
        Direct,
        Precach
    }

    /**
     * Sent as ad_sync_type in the ad_sync body through toString. It is also kept in lastSyncType
     * so fetchAdSync can decide whether a cached response may be reused.
     */
    private enum AdSyncType {
        LOAD("load"),
        CAN_SHOW("can_show"),
        SHOW("show");

        private final String adSyncType;

        private AdSyncType(String value) {
            adSyncType = value;
        }

        public String toString() {
            return adSyncType;
        }
    }

    /**
     * Result of the latest isValidAdSync run in parseAdSync. The constructor sets it true before
     * any sync; load, show, canShow, precacheAds and showAdFromSync stop when it is false.
     */
    private boolean syncValid = false;
    /**
     * Set by isValidAdSync from the last ad_unit carrying both reward_name and reward_value, and
     * read by notifyAdRewarded.
     */
    private RewardItem reward;

    /**
     * Replaced by setAdListener, loadAds and show. Callbacks from tasks started earlier therefore
     * go to whichever listener was passed last.
     */
    private io.presage.IADHandler adListener;

    private IEulaHandler eulaHandler;

    private Context context;

    /**
     * Cached pool with threads named by threadFactory. Load, show, direct-serve, EULA and canShow
     * precache tasks run here.
     */
    private ExecutorService executor;

    private io.presage.adsync.AdRenderer adRenderer;
    /**
     * Built from each fresh ad_sync body. It supplies per-campaign entries for local path lookups
     * and performs the downloads in precacheAds.
     */
    private io.presage.adsync.AdSyncCache adSyncCache;

    private io.presage.utils.CacheLogger cacheLogger 
            = new io.presage.utils.CacheLogger();
    /**
     * Tracks the campaigns already downloaded for this ad unit. Their ids are sent with each
     * ad_sync, and their local paths decide whether an ad is available.
     */
    private io.presage.utils.AdCacheManager adCacheManager;

    private String adUnitId;
    private String adType;

    /**
     * lastSyncTime and lastSyncType describe the last network ad_sync. fetchAdSync reuses
     * adSyncResponse while that sync is younger than the SDK ad sync interval.
     */
    private long lastSyncTime;
    private AdSyncType lastSyncType;
    private JSONObject adSyncResponse;

    /**
     * Bound to the main looper, so every notify method delivers listener callbacks on the UI
     * thread whatever thread raised them.
     */
    private Handler mainHandler;

    /**
     * Count sent as ads_to_precache. loadAds sets it to at least 1, and fetchAdSync fills in the
     * SDK default while it is still 0.
     */
    private int adsToPrecache;
    /**
     * Sent as campaign_to_load at most once, because fetchAdSync clears it after adding it to a
     * request.
     */
    private String campaignToLoad;

    private String userId;

    /**
     * Both lists are kept oldest first: reserveLoad and reserveShow append at the end, drop from
     * the front and compare the size with the capping count.
     */
    private LinkedList<Long> loadTimestamps;
    private LinkedList<Long> showTimestamps;

    /**
     * Names pool threads "Advertising #1", "Advertising #2" and so on. The AtomicInteger keeps the
     * numbers unique when threads are created concurrently.
     */
    private final ThreadFactory threadFactory = new 
            ThreadFactory() {
                private final AtomicInteger counter = new AtomicInteger(1);

                @Override
                public Thread newThread(Runnable runnable) {
                    return new Thread(runnable, "Advertising #" + counter
                            .getAndIncrement());
                }
            };

    /* keeps the reward of the ad units and rejects an ad sync whose ad unit type differs from this one */
    private boolean isValidAdSync(JSONObject response) {
        // A response without ads has nothing to reject, so it counts as valid.
        try {
            if (!response.has("ad") || response.getJSONArray("ad").length
                    () == 0) return true;
            JSONArray ads = response.getJSONArray("ad");
            for(int i = 0; i < ads.length(); ++i) {
                if (ads.getJSONObject(i).has("ad_unit")) {
                    if (ads.getJSONObject(i).getJSONObject("ad_unit").has("reward_name")
                            && ads.getJSONObject(i).getJSONObject("ad_unit").has("reward_value")) {
                        reward = new RewardItem(
                                ads.getJSONObject(i).getJSONObject("ad_unit").getString("reward_name"),
                                ads.getJSONObject(i).getJSONObject("ad_unit").getString("reward_value"));
                    }

                    // A type mismatch on any one ad rejects the whole sync; an ad whose type or
                    // adType is missing or empty is skipped instead. For example, adType "A" with
                    // ad_unit types "A" and "B" returns false at the second ad.
                    if (ads.getJSONObject(i).getJSONObject("ad_unit").has("type")) {
                        String type = ads.getJSONObject(i).getJSONObject("ad_unit").getString
                                ("type");
                        if (type == null || type.isEmpty() || adType == null || adType.isEmpty()) {
                            continue;
                        }
                        if (!type.equals(adType)) {
                            return false;
                        }
                    }
                }
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Uses the application context, so a passed Activity is not kept by the manager. Capping lists
     * start empty and no sync has run, so the first fetchAdSync always goes to the network.
     */
    public AdvertisingManager(Context c, io.presage.helper.AdUnitHelper adUnit, String
            adUnitId, String adType) {
        context = c.getApplicationContext();
        executor = Executors.newCachedThreadPool(threadFactory);
        mainHandler = new Handler(Looper.getMainLooper());
        adRenderer = new io.presage.adsync.AdRenderer(context, io.presage.core
                .SdkManager.getInstance().getWebServices(), adUnit, "ad", this, io.presage.ads.AdViewerFactory.create(context));
        this.adUnitId = adUnitId;
        this.adType = adType;
        adCacheManager = new io.presage.utils.AdCacheManager(context, adUnitId);
        loadTimestamps = new LinkedList<Long>();
        showTimestamps = new LinkedList<Long>();
        adsToPrecache = 0;
        campaignToLoad = null;
        syncValid = true;
    }

    /**
     * Storing a listener also starts a direct ad_to_serve request. When the response's first key
     * is "ad" and the sync is valid, the ad is shown at once in Direct mode, without precaching or
     * the show capping that show applies. A type mismatch or a null adType reports error 4, and
     * every other outcome reports not available.
     */
    public void setAdListener(io.presage.IADHandler adListener) {
        this.adListener = adListener;
        if (adType == null) {
            notifyAdError(4);
            return;
        }
        if (io.presage.core.SdkManager.getInstance().isInitialized() && executor != null) {
            Runnable getAdToServeTask = new Runnable() {
                @Override
                public void run() {
                    JSONObject body = io.presage.core.SdkManager.getInstance().getWebServices().getRequestBuilder()
                            .getBody();
                    JSONObject content = new JSONObject();
                    try {
                        content.put("type", adType);
                        // type is always sent because a null adType returned earlier; ad_unit_id
                        // and app_user_id are sent only when known.
                        if (adUnitId != null) {
                            content.put("ad_unit_id", adUnitId);
                        }
                        if (userId != null) {
                            content.put("app_user_id", userId);
                        }
                        body.put("content", content);
                    } catch (JSONException e) {
                        notifyAdNotAvailable();
                        Logger.error("PresageAdvertising", "adToServe", e);
                        return;
                    }

                    String atsUrl = io.presage.core.SdkManager.getInstance().getWebServices()
                            .getUrl("ad_to_serve");
                    RequestParams params = io.presage.core
                            .SdkManager.getInstance().getWebServices().getRequestBuilder().getParams();

                    // The timeout is set just before each request, using the SDK's configured
                    // value.
                    io.presage.core.SdkManager.getInstance().getWebServices()
                            .setTimeout(io.presage.core.SdkManager.getInstance().getTimeout());
                    io.presage.core.SdkManager.getInstance().getWebServices()
                            .sendRequest(atsUrl, params, io.presage.core.WebServices.POST, body.toString(),
                                    new io.presage.core.ResponseCallback() {
                                        @Override
                                        public void onResponse(String response) {
                                            try {
                                                JSONObject
                                                        jsonResponse =
                                                        new JSONObject
                                                                (response);
                                                // Only the first key given by the keys iterator is
                                                // checked, so "ad" must come first. An empty object
                                                // makes next() throw, which the catch reports as not
                                                // available. isValidAdSync here also refreshes
                                                // reward.
                                                if (jsonResponse.keys().next().equals("ad")) {
                                                    if (!isValidAdSync(jsonResponse)) {
                                                        notifyAdError(4);

                                                    } else {
                                                        adRenderer.show(jsonResponse, ShowMode
                                                                .Direct);
                                                    }
                                                } else {
                                                    notifyAdNotAvailable();
                                                }
                                            } catch (Exception e) {
                                                Logger.error("PresageAdvertising",
                                                        "adToServe onResponseReceived",
                                                        e);
                                                notifyAdNotAvailable();
                                            }
                                        }

                                        @Override
                                        public void onError(int errorCode,
                                                String errorMessage) {
                                            notifyAdNotAvailable();
                                        }
                                    }, null);
                }
            };
            executor.execute(getAdToServeTask);
        } else {
            notifyAdNotAvailable();
        }
    }

    /**
     * Storing a EULA handler also asks the launch endpoint for content of type eula. A response
     * whose first key is "ad" goes to the renderer's showEula with this manager as EULA handler.
     * Request errors and other responses tell the handler onEulaNotFound.
     */
    public void setEulaHandler(IEulaHandler eulaHandler) {
        this.eulaHandler = eulaHandler;
        if (io.presage.core.SdkManager.getInstance().isInitialized() && 
             executor != null) {
            Runnable showEulaTask = new Runnable() {
                @Override
                public void run() {
                    JSONObject body = io.presage.core.SdkManager.getInstance().getWebServices().getRequestBuilder().getBody();
                    JSONObject content = new JSONObject();
                    try {
                        content.put("type", "eula");
                        body.put("content", content);
                    } catch (JSONException e) {
                        notifyAdNotAvailable();
                        Logger.error(TAG, e.getMessage(), e);
                        return;
                    }

                    String launchUrl = io.presage.core.SdkManager.getInstance().getWebServices()
                            .getUrl("launch");
                    RequestParams params = io.presage.core
                            .SdkManager.getInstance().getWebServices().getRequestBuilder().getParams();

                    io.presage.core.SdkManager.getInstance().getWebServices()
                            .setTimeout(io.presage.core.SdkManager.getInstance().getTimeout());
                    io.presage.core.SdkManager.getInstance().getWebServices().sendRequest(launchUrl, params, io.presage.core.WebServices.POST,
                            body.toString(), new io.presage.core.ResponseCallback() {
                                @Override
                                public void onResponse(String response) {
                                    try {
                                        JSONObject jsonResponse = new JSONObject(response);
                                        if (jsonResponse.keys().next().equals("ad")) {
                                            AdvertisingManager.this.adRenderer.showEula(jsonResponse,
                                                    AdvertisingManager.this, ShowMode.Direct);
                                        } else {
                                            notifyEulaNotFound();
                                        }
                                    } catch (Exception e) {
                                        Logger.error(TAG, e.getMessage(), e);
                                        notifyEulaNotFound();
                                    }
                                }

                                @Override
                                public void onError(int errorCode, String errorMessage) {
                                    notifyEulaNotFound();
                                }
                            }, null);
                }
            };
            executor.execute(showEulaTask);
        } else {
            notifyEulaNotFound();
        }
    }

    /**
     * Records a load attempt in loadTimestamps and returns true when the attempt must be rejected.
     * The window is the SDK load capping period in seconds and the limit is the load capping
     * count.
     */
    private boolean reserveLoad() {
        long now = System.currentTimeMillis();
        long windowInSeconds = io.presage.core.SdkManager.getInstance().getLoadCappingPeriod();
        int maximumCount = io.presage.core.SdkManager.getInstance().getLoadCappingCount();
        boolean reject;
        // An empty list accepts and records the attempt.
        if (loadTimestamps.size() == 0) {
            loadTimestamps.addLast(now);
            reject = false;
        } else {
            // Example with a 60 second window and a count of 3: loads at 0s, 10s and 20s fill the
            // list. A load at 30s is rejected because 30000 - 0 < 60000 and the size is 3. At 65s
            // the oldest entry is outside the window, so it is dropped and 65s is added, leaving
            // 10s, 20s and 65s.
            if (now - loadTimestamps.getFirst() < windowInSeconds * 1000) {
                // Rejected attempts are not recorded, so repeated rejections do not push the
                // window forward.
                if (loadTimestamps.size() >= maximumCount) {
                    reject = true;
                } else {
                    loadTimestamps.addLast(now);
                    reject = false;
                }
            } else {
                loadTimestamps.pollFirst();
                loadTimestamps.addLast(now);
                reject = false;
            }
        }
        return reject;
    }

    /**
     * Uses the SDK's default precache count.
     */
    public void load(io.presage.IADHandler adListener) {
        loadAds(io.presage.core.SdkManager.getInstance().getAdsToPrecache(), adListener);
    }

    /**
     * adType and the count are checked first, then the count is clamped to the SDK maximum (10
     * with a maximum of 5 becomes 5), then the listener is stored, and only then is a load slot
     * reserved. Calls refused by the earlier checks therefore leave no timestamp. A count below 1
     * returns with only a warning, and no listener callback is made.
     */
    public void loadAds(int adsToPrecache, io.presage.IADHandler adListener) {
        if (adType == null) {
            notifyAdError(4);
            return;
        }

        if (adsToPrecache < 1) {
            Logger.warn(TAG, "load was called with adsToPrecache=" + adsToPrecache + ". Must be > 0");
            return;
        }

        if (adsToPrecache > io.presage.core.SdkManager.getInstance().getMaxAdsToPrecache()) {
            adsToPrecache = io.presage.core.SdkManager.getInstance().getMaxAdsToPrecache();
        }
        this.adsToPrecache = adsToPrecache;
        this.adListener = adListener;
        if (io.presage.core.SdkManager.getInstance().isInitialized() && executor != null) {
            // A capped load reports error 3 without contacting the server.
            if (reserveLoad()) {
                notifyAdError(3);
            } else {
                Runnable loadAdTask = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            synchronized (AdvertisingManager.this) {
                                JSONObject adSync = fetchAdSync(AdSyncType.LOAD);

                                // An ad_sync whose ad_unit type differs from adType reports error
                                // 4 and is not precached.
                                if (!syncValid) {
                                    notifyAdError(4);
                                    return;
                                }

                                // With notifyListener true, precacheAds is the step that reports
                                // loaded, not available or a download error to the listener.
                                precacheAds(adSync, true);
                            }
                            // The LOAD event is logged only when the sync was valid and nothing
                            // threw; an exception reports error 0 instead.
                            io.presage.utils.CacheLogger
                                    .log(new io.presage.utils.CacheLogger
                                            .Event(
                                            io.presage.utils.CacheLogger.Action
                                                    .LOAD,
                                            adUnitId));
                        } catch (Exception e) {
                            Logger.error("PresageAdvertising", "load", e);
                            notifyAdError(0);
                        }
                    }
                };
                executor.execute(loadAdTask);
            }
        } else {
            // An uninitialized SDK gives error 0 here, whereas show and setAdListener report not
            // available.
            notifyAdError(0);
        }
    }

    /**
     * Null or empty ids are ignored, so a stored id cannot be cleared this way. The id is sent as
     * app_user_id in ad_to_serve and ad_sync bodies.
     */
    public void setUserId(String userId) {
        if (userId != null && !userId.isEmpty()) {
            this.userId = userId;
        }
    }

    /**
     * Blocks the calling thread for up to the SDK timeout in seconds while CanShowTask syncs and
     * checks the cache. Timeouts, interruption and task errors all count as not available, and
     * each outcome is logged to CacheLogger with its result.
     */
    public boolean canShow() {
        boolean available;
        if (adType == null) {
            notifyAdError(4);
            available = false;
        } else if (!io.presage.core.SdkManager.getInstance().isInitialized()) {
            available = false;
        } else {
            try {
                CanShowTask task = new CanShowTask();
                // AsyncTask.get waits on this thread for the background result, or throws
                // TimeoutException once the limit passes.
                available = task.execute().get(io.presage.core.SdkManager.getInstance().getTimeout(), TimeUnit.SECONDS);
                io.presage.utils.CacheLogger.log(new io.presage.utils.CacheLogger.Event(available, adUnitId));
            } catch (InterruptedException e) {
                Logger.error("PresageAdvertising", "canShow", e);
                available = false;
                io.presage.utils.CacheLogger.log(new io.presage.utils.CacheLogger.Event(false, adUnitId));
            } catch (ExecutionException e) {
                Logger.error("PresageAdvertising", "canShow", e);
                available = false;
                io.presage.utils.CacheLogger.log(new io.presage.utils.CacheLogger.Event(false, adUnitId));
            } catch (TimeoutException e) {
                Logger.error("PresageAdvertising", "canShow", e);
                available = false;
                io.presage.utils.CacheLogger.log(new io.presage.utils.CacheLogger.Event(false, adUnitId));
            }
        }
        return available;
    }

    /**
     * Performs the same check as reserveShow without recording anything, so canShow can report
     * whether the next show would be rejected. It returns false once the oldest entry has left the
     * window, even if the list is full.
     */
    private boolean isShowCapped() {
        long now = System.currentTimeMillis();
        long windowInSeconds = io.presage.core.SdkManager.getInstance().getShowCappingPeriod();
        int maximumCount = io.presage.core.SdkManager.getInstance().getShowCappingCount();
        if (showTimestamps.size() == 0) {
            return false;
        } else {
            // With a count of 2 and entries at 0s and 5s in a 60s window, a check at 30s reports
            // capped. At 61s the oldest entry is outside the window, so it reports not capped.
            if (now - showTimestamps.getFirst() < windowInSeconds * 1000) {
                if (showTimestamps.size() >= maximumCount) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
    }

    /**
     * Same sliding window as reserveLoad, for show attempts. It is kept in showTimestamps and
     * bounded by the SDK show capping period and count.
     */
    private boolean reserveShow() {
        long now = System.currentTimeMillis();
        long windowInSeconds = io.presage.core.SdkManager.getInstance().getShowCappingPeriod();
        int maximumCount = io.presage.core.SdkManager.getInstance().getShowCappingCount();
        boolean reject;
        if (showTimestamps.size() == 0) {
            showTimestamps.addLast(now);
            reject = false;
        } else {
            if (now - showTimestamps.getFirst() < windowInSeconds * 1000) {
                if (showTimestamps.size() >= maximumCount) {
                    reject = true;
                } else {
                    showTimestamps.addLast(now);
                    reject = false;
                }
            } else {
                showTimestamps.pollFirst();
                showTimestamps.addLast(now);
                reject = false;
            }
        }
        return reject;
    }

    /**
     * The listener is stored before any check, so even error 4 for a null adType reaches the new
     * listener. A capped show reports error 3. Otherwise the task syncs with type SHOW, decides
     * availability from the first ad, refreshes precaching without notifying, and then renders or
     * reports not available.
     */
    public void show(io.presage.IADHandler adListener) {
        this.adListener = adListener;
        if (adType == null) {
            notifyAdError(4);
            return;
        }
        if (io.presage.core.SdkManager.getInstance().isInitialized() && 
            executor != null) {
            if (reserveShow()) {
                notifyAdError(3);
            } else {
                Runnable showAdTask = new Runnable() {
                    @Override
                    public void run() {
                        boolean available = false;
                        try {
                            // Load, show and canShow sync and read under one lock, so another
                            // thread's sync cannot replace the response, cache or syncValid used.
                            synchronized (AdvertisingManager.this) {
                                fetchAdSync(AdSyncType.SHOW);

                                if (!syncValid) {
                                    notifyAdError(4);
                                    return;
                                }

                                // Availability looks only at the first ad. It needs a campaign_id,
                                // and adCacheManager must report that campaign cached for the
                                // local paths adSyncCache lists for it.
                                available = adSyncResponse.has("ad") && adSyncResponse.getJSONArray("ad")
                                        .length() != 0 && adSyncResponse.getJSONArray("ad")
                                        .getJSONObject(0) != null && adSyncResponse.getJSONArray("ad")
                                        .getJSONObject(0).getString("campaign_id") != null && adCacheManager
                                        .isCampaignCached(adSyncResponse.getJSONArray("ad").getJSONObject
                                                (0).getString("campaign_id"), adCacheManager
                                                .getLocalPaths(adSyncCache.getEntries(adSyncResponse.getJSONArray("ad")
                                                        .getJSONObject(0).getString("campaign_id"))));
                                // Availability is computed before this call, so files precached
                                // now are not counted for this show. notifyListener false keeps
                                // load-style callbacks out of the show flow.
                                precacheAds(adSyncResponse, false);

                                if (available) {
                                    showAdFromSync(adSyncResponse);
                                } else {
                                    notifyAdNotAvailable();
                                }
                            }
                        } catch (Exception e) {
                            Logger.error("PresageAdvertising", "show", e);
                            notifyAdError(0);
                        } finally {
                            try {
                                io.presage.utils.CacheLogger
                                        .log(new io.presage.utils.CacheLogger
                                                .Event(
                                                io.presage.utils.CacheLogger.Action
                                                        .SHOW,
                                                adUnitId));
                            } catch (Exception e) {
                                Logger.warn(TAG, "Error during CacheLogger Feature");
                            }
                        }
                    }
                };
                executor.execute(showAdTask);
            }
        } else {
            notifyAdNotAvailable();
        }
    }

    /**
     * Only called with the instance lock held, as in load, show and CanShowTask. It returns the
     * reused or fresh response and leaves it in adSyncResponse, with syncValid recomputed and
     * adSyncCache taken from the last fresh sync.
     */
    private JSONObject fetchAdSync(AdSyncType adSyncType) throws Exception {
        /* try to not call the ad_sync again within the configured interval */
        if (adSyncResponse != null && (System.currentTimeMillis() - lastSyncTime) < io.presage.core.SdkManager.getInstance().getAdSyncInterval() * 1000) {
            Logger.debug(TAG, "lastAdSyncCall was " + ((System.currentTimeMillis() - lastSyncTime) / 1000) + "s ago");
            // A cached response is reused for any type except a LOAD that follows a SHOW, which
            // forces a new request. With a 30s interval, SHOW at 0s then LOAD at 10s sends a
            // request, while LOAD at 0s then CAN_SHOW at 10s reuses the response. Reuse keeps
            // lastSyncTime, so the interval still counts from the last network sync.
            if (!(lastSyncType == AdSyncType.SHOW &&
                   adSyncType == AdSyncType.LOAD)) {
                // Reuse runs parseAdSync again, so local file paths and syncValid are recomputed
                // against the current cache.
                adSyncResponse = parseAdSync(adSyncResponse.toString());
                lastSyncType = adSyncType;
                return adSyncResponse;
            }
        }
        // The time is stamped before the request is sent, so the interval counts from when the
        // request started.
        lastSyncTime = System.currentTimeMillis();
        lastSyncType = adSyncType;

        // adsToPrecache is 0 only before any loadAds call, so a show or canShow sync then asks for
        // the SDK default count and keeps it.
        if (adsToPrecache == 0) {
            adsToPrecache = io.presage.core.SdkManager.getInstance().getAdsToPrecache();
        }

        JSONObject body = io.presage.core.SdkManager.getInstance().getWebServices().getRequestBuilder().getBody();

        JSONObject content = new JSONObject();
        content.put("ad_sync_type", adSyncType.toString());
        if (adType != null) {
            content.put("type", adType);
        }
        if (adUnitId != null) {
            content.put("ad_unit_id", adUnitId);
        }
        // The ids of campaigns adCacheManager already holds are sent as cached; an empty array is
        // still sent.
        content.put("cached", cachedCampaignIds());
        content.put("ads_to_precache", adsToPrecache);

        if (campaignToLoad != null) {
            content.put("campaign_to_load", campaignToLoad);
        }
        // body keeps a reference to content, so app_user_id added below still appears when
        // body.toString() builds the request. campaignToLoad is cleared before the request is
        // sent, so it is dropped even if the request then fails.
        body.put("content", content);
        /* campaign_to_load is only sent once */
        campaignToLoad = null;
        if (userId != null) {
            content.put("app_user_id", userId);
        }

        String adSyncUrl = io.presage.core.SdkManager.getInstance().getWebServices().getUrl("ad_sync");
        RequestParams params = io.presage.core.SdkManager.getInstance().getWebServices().getRequestBuilder().getParams();
        io.presage.core.SdkManager.getInstance().getWebServices().setTimeout(io.presage.core.SdkManager.getInstance().getTimeout());

        // The body string is read in the same chain on this worker thread, so a failing request
        // surfaces as an exception in the calling task.
        String adSyncContent = io.presage.core
                .SdkManager.getInstance().getWebServices()
                .sendRequestSync(adSyncUrl, params, io.presage.core.WebServices.POST, body.toString()).getBody().getString();

        // A fresh AdSyncCache is built from the raw body before parseAdSync runs, so parseAdSync's
        // null check keeps this one.
        adSyncCache = new io.presage.adsync.AdSyncCache(adSyncContent);
        adSyncResponse = parseAdSync(adSyncContent);
        io.presage.utils.CacheLogger.flush();
        return adSyncResponse;
    }

    private JSONObject parseAdSync(String content) throws JSONException {
        JSONObject adSyncResponse = new JSONObject(content);
        // JSON may write "/" as "\/"; the cached URLs below are matched as plain text.
        content = content.replace("\\/", "/");

        if (adCacheManager == null) {
            adCacheManager = new io.presage.utils.AdCacheManager(context, adUnitId);
        }

        /* create the AdSyncCache */
        if (adSyncCache == null) {
            adSyncCache = new io.presage.adsync.AdSyncCache(content);
        }

        // A response with no ads skips the rewrite but still goes through validation below.
        if(adSyncResponse.has("ad") && adSyncResponse.getJSONArray("ad").length() != 0) {
            JSONArray ads = adSyncResponse.getJSONArray("ad");
            for(int i = 0; i < ads.length(); i++){
                if(ads.getJSONObject(i).has("campaign_id")) {
                    String campaignId = ads.getJSONObject(i).getString("campaign_id");
                    if (!campaignId.isEmpty()) {
                        String absPath = adCacheManager.getCampaignPath(campaignId);
                        /* point the campaign's URLs to the cached local files */
                        if(absPath != null && !absPath.isEmpty()) {
                            for (io.presage.core.Downloader.Item adPath : adCacheManager.getCachedFiles(adSyncCache.getEntries(campaignId), campaignId, absPath, false)) {
                                content = content.replace(adPath.getUrl(), "file://" + adPath.getDirectory() + File.separator + adPath.getFileName());
                            }
                            JSONObject  contentObjectModified = new JSONObject(content);
                            // Only index i is taken from the reparsed text, so ads whose campaign
                            // has no cache folder keep their remote URLs.
                            adSyncResponse.getJSONArray("ad").put(i, contentObjectModified.getJSONArray("ad").getJSONObject(i));
                        } else {
                            Logger.info("prepareAdSyncResponse", "The campaign " + campaignId + " isn't in the cache folder yet");
                        }
                    } else {
                        // An ad with an empty or missing campaign_id throws, which aborts the
                        // whole sync; load and show then report error 0, and canShow answers
                        // false.
                        throw new JSONException("campaign_id key is null");
                    }
                } else {
                    throw new  JSONException("campaign_id key in ad object doesn't exist");
                }
            }
        } else {
            // isValidAdSync treats a response without ads as valid, so syncValid becomes true
            // here.
            Logger.warn(TAG, "ad key doesn't exist or is empty");
        }

        syncValid = isValidAdSync(adSyncResponse);

        return adSyncResponse;
    }

    /**
     * Does nothing when the last sync was invalid. With notifyListener true, it reports not
     * available when there are no cache entries, and loaded or error 2 from the download callback.
     * When nothing throws, adCacheManager.update then receives all of adSyncCache's entries, in
     * either branch.
     */
    private void precacheAds(JSONObject adSync, final boolean notifyListener) {
        if (!syncValid) {
            return;
        }
        try {
            // A null response, a missing cache key and an empty cache array all mean there is
            // nothing to download.
            if (adSync == null || !adSync.has("cache") || adSync
                    .getJSONArray("cache").length() == 0) {
                if (notifyListener) notifyAdNotAvailable();
            } else {
                adSyncCache.precache(context, adUnitId, new io.presage.adsync.AdSyncCache
                        .Callback() {
                    @Override
                    public void onSuccess() {
                        if (notifyListener) notifyAdLoaded();
                    }

                    @Override
                    public void onFailure() {
                        if (notifyListener) notifyAdError(2);
                    }
                });
            }
            adCacheManager.update(adSyncCache.getAllEntries());
        } catch (Exception e) {
            Logger.error("PresageAdvertising", "precacheAdsFromAdSync", e);
            if (notifyListener) notifyAdError(0);
        }
    }

    /**
     * Renders through AdRenderer in Precach mode when the sync holds at least one ad. The
     * renderer's later events come back through this class's callback methods.
     */
    private void showAdFromSync(JSONObject adSync) {
        if (!syncValid) {
            notifyAdError(4);
            return;
        }

        try {
            if (adSync.has("ad") && adSync.getJSONArray("ad").length() != 0) {
                adRenderer.show(adSync, ShowMode.Precach);
            } else {
                notifyAdNotAvailable();
            }
        } catch (Exception e) {
            Logger.error("PresageAdvertising", "showAdFromAdSync", e);
            notifyAdError(0);
        }
    }

    /**
     * Copies adCacheManager's cached campaign ids into a JSONArray; an empty list yields an empty
     * array.
     */
    private JSONArray cachedCampaignIds() {
        JSONArray jsonArray = new JSONArray();
        ArrayList<String> campaigns = adCacheManager.getCachedCampaigns();
        if(campaigns.size() >= 1) {
            for(String   campaign: campaigns) {
               jsonArray.put(campaign);
            }
        }
        return jsonArray;
    }
    
    /**
     * Each notify method posts a Runnable that reads adListener when it runs, so whichever
     * listener is current on the main thread at that moment receives the event. Exceptions thrown
     * by the listener are caught and only logged.
     */
    private void notifyAdNotAvailable() {
        if(mainHandler != null) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    try {
                        if(adListener != null) {
                            adListener.onAdNotAvailable();
                        }
                    } catch (Exception e) {
                        Logger.warn(TAG, "mIADHandler was NULL (onAdNotAvailable)");
                    }
                }
            };
            mainHandler.post(r);
        }
    }

    private void notifyAdAvailable() {
        if(mainHandler != null) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    try {
                        if (adListener != null) {
                            adListener.onAdAvailable();
                        }
                    } catch (Exception e) {
                        Logger.warn(TAG, "mIADHandler was NULL (onAdAvailable)");
                    }
                }
            };
            mainHandler.post(r);
        }
    }

    private void notifyAdLoaded() {
        if(mainHandler != null) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    try {
                        if (adListener != null) {
                            adListener.onAdLoaded();
                        }
                    } catch (Exception e) {
                        Logger.warn(TAG, "mIADHandler was NULL (onAdLoaded)");
                    }
                }
            };
            mainHandler.post(r);
        }
    }

    private void notifyAdClosed() {
        if(mainHandler != null) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    try {
                        if (adListener != null) {
                            adListener.onAdClosed();
                        }
                    } catch (Exception e) {
                        Logger.warn(TAG, "mIADHandler was NULL (onAdClosed)");
                    }
                }
            };
            mainHandler.post(r);
        }
    }

    private void notifyAdDisplayed() {
        if(mainHandler != null) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    try {
                        if (adListener != null) {
                            adListener.onAdDisplayed();
                        }
                    } catch (Exception e) {
                        Logger.warn(TAG, "mIADHandler was NULL (onAdDisplayed)");
                    }
                }
            };
            mainHandler.post(r);
        }
    }

    private void notifyAdError(final int errorCode) {
        if(mainHandler != null) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    try {
                        if(adListener != null) {
                            adListener.onAdError(errorCode);
                        }
                    } catch (Exception e) {
                        Logger.warn(TAG, "mIADHandler was NULL (onAdError)");
                    }
                }
            };
            mainHandler.post(r);
        }
    }

    /**
     * The EULA notify methods work the same way, against eulaHandler.
     */
    private void notifyEulaFound() {
        if(mainHandler != null) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    try {
                        if (eulaHandler != null) {
                            eulaHandler.onEulaFound();
                        }
                    } catch (Exception e) {
                        Logger.warn(TAG, "mIEulaHandler was NULL (onEulaFound)");
                    }
                }
            };
            mainHandler.post(r);
        }
    }

    private void notifyEulaNotFound() {
        if(mainHandler != null) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    try {
                        if(eulaHandler != null) {
                            eulaHandler.onEulaNotFound();
                        }
                    } catch (Exception e) {
                        Logger.warn(TAG, "mIEulaHandler was NULL (onEulaNotFound)");
                    }
                }
            };
            mainHandler.post(r);
        }
    }

    private void notifyEulaClosed() {
        if(mainHandler != null) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    try {
                        if(eulaHandler != null) {
                            eulaHandler.onEulaClosed();
                        }
                    } catch (Exception e) {
                        Logger.warn(TAG, "mIEulaHandler was NULL (onEulaClosed)");
                    }
                }
            };
            mainHandler.post(r);
        }
    }

    /**
     * adListener is cast to IADRewardedHandler. A listener of another type makes the cast throw,
     * the catch logs it like the other failures, and no reward is delivered.
     */
    private void notifyAdRewarded() {
        if(mainHandler != null) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    try {
                        if (adListener != null) {
                            ((IADRewardedHandler) adListener).onAdRewarded(reward);
                        }
                    } catch (Exception e) {
                        Logger.warn(TAG, "mIADHandler was NULL (onAdRewarded)");
                    }
                }
            };
            mainHandler.post(r);
        }
    }

    /**
     * The overrides below are the renderer's entry points. Each one only forwards to the matching
     * notify method, so the app receives the event on the main thread.
     */
    @Override
    public void onAdAvailable() {
        notifyAdAvailable();
    }

    @Override
    public void onAdNotAvailable() {
        notifyAdNotAvailable();
    }

    @Override
    public void onAdClosed() {
        notifyAdClosed();
    }

    @Override
    public void onAdDisplayed() {
        notifyAdDisplayed();
    }

    @Override
    public void onEulaFound() {
        notifyEulaFound();
    }

    @Override
    public void onEulaNotFound() {
        notifyEulaNotFound();
    }

    @Override
    public void onEulaClosed() {
        notifyEulaClosed();
    }

    /**
     * The reward passed on is the one kept by the latest isValidAdSync call.
     */
    @Override
    public void onAdRewarded() {
        notifyAdRewarded();
    }

    /**
     * Runs the canShow check off the calling thread. Under the instance lock it syncs with type
     * CAN_SHOW and queues precaching. It answers true only if showing is not capped, the response
     * holds at least one ad, and every ad has a non-null id and a non-null campaign_id that
     * adCacheManager reports cached.
     */
    private class CanShowTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Without a connection the task answers false before taking the lock or sending
                // any request.
                if (!io.presage.helper.NetworkHelper.isConnected(context)) {
                    return false;
                }
                synchronized (AdvertisingManager.this) {
                    fetchAdSync(AdSyncType.CAN_SHOW);

                    if (!syncValid) {
                        return false;
                    }

                    // Precaching is handed to the executor, where it waits for the checks below to
                    // end, and does not delay the answer.
                    if (executor != null) {
                        Runnable precacheAdsTask = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    synchronized (AdvertisingManager.this) {
                                        precacheAds(adSyncResponse, false);
                                    }
                                } catch (Exception e) {
                                    Logger.error("PresageAdvertising", "CanShowTask", e);
                                }
                            }
                        };
                        executor.execute(precacheAdsTask);
                    }

                    // isShowCapped checks without recording, so canShow does not use up a show
                    // slot.
                    if (isShowCapped()) {
                        return false;
                    }

                    if (adSyncResponse == null) {
                        return false;
                    }
                    if(!adSyncResponse.has("ad")) {
                        return false;
                    } else if(adSyncResponse.getJSONArray("ad").length() < 1) {
                        return false;
                    } else {
                        // Unlike show, which checks only the first ad, every ad must pass here; a
                        // single uncached campaign makes the answer false.
                        for (int i = 0; i < adSyncResponse.getJSONArray("ad")
                                    .length(); ++i) {
                                JSONObject ad = adSyncResponse.getJSONArray("ad")
                                        .getJSONObject(i);
                                if (!ad.has("id")) {
                                    return false;
                                } else if (ad.isNull("id")) {
                                    return false;
                                }
                                if (!ad.has("campaign_id")) {
                                    return false;
                                } else if (ad.isNull("campaign_id")) {
                                    return false;
                                } else if (!adCacheManager
                                        .isCampaignCached(ad.getString("campaign_id"),
                                                adCacheManager.getLocalPaths(
                                                        adSyncCache
                                                                .getEntries(ad
                                                                        .getString
                                                                                ("campaign_id"
                                                                                )
                                                                ))
                                        )) {
                                    return false;
                                }
                            }
                    }

                    return true;
                }
            } catch (Exception e) {
                Logger.error("PresageAdvertising", "CanShowTask", e);
                return false;
            }
        }
    }

}
