/*
 * Turns config params into InMobi ad requests and waits for their outcome. loadAd parses the
 * params and initializes the SDK once per process on the worker, then routes by ad type. Banner
 * types go to loadStaticBanner on the main looper. Interstitials go through a reused
 * InterstitialHolder that is polled until ready. Two banner-mode flags replace the interstitial
 * with banners. The activity is static and shared across instances under a lock. accountId and
 * placementId are instance fields rewritten on each load and read later by the posted tasks.
 */
package welrenex;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.widget.FrameLayout;

import com.inmobi.ads.InMobiAdRequest;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;
import com.inmobi.sdk.InMobiSdk;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads InMobi ads for the requested AdType, taking the account and placement ids from the current
 * config params. Every path blocks the calling thread until an ad arrives, the load fails or a
 * timeout passes. Every failure, including a thrown error, ends in an EmptyAdUnit.
 */
public class InMobiAdLoader implements AdSourceLoader {

    private static final Logger log = LoggerFactory.getLogger(InMobiAdLoader.class);

    private final PromiseProvider config;
    private final Context context;
    private final AdContext adContext;
    /**
     * Created on the first interstitial load and reused afterwards. Each interstitial load
     * destroys the holder's previous wrapper before starting a new one.
     */
    public InterstitialHolder interstitialManager;
    /**
     * Static, so SDK initialization is posted at most once per process, however many loaders
     * exist. It is set before the init task has run.
     */
    private static boolean initialized;
    /**
     * Guards currentActivity and initialized across threads. setActivity also holds the class
     * monitor, but readers take only this lock.
     */
    private static final Object lock = new Object();
    /**
     * Each load copies this into a local under the lock at the start, so a later setActivity does
     * not change the activity a load in progress uses.
     */
    private static Activity currentActivity;

    public InMobiAdLoader(Context context, AdContext adContext, PromiseProvider config) {
        this.config = config;
        this.context = context;
        this.adContext = adContext;
    }

    public static synchronized void setActivity(Activity activity) {
        synchronized (lock) {
            currentActivity = activity;
        }
    }

    /**
     * Overwritten by every loadAd call before any request is posted. The posted init and banner
     * tasks read these fields when they run, not when they are posted.
     */
    private String accountId = null;
    private String placementId = null;

    /**
     * Splits "k=v" pairs on ';'. Pieces without '=' are skipped, and a repeated key keeps its last
     * value. The text after the first '=' is kept, so "A=1=2" maps A to "1=2" and "A=" maps A to
     * "". Example: "A=1;B;C=3" gives {A=1, C=3}.
     */
    private static Map<String, String> parseParams(String params) {
        log.info("parsing params " + params);
        Map<String, String> parsedParams = new HashMap<String, String>();
        for (String currentParam : params.split(";")) {
            if (currentParam.contains("=")) {
                String[] pair = currentParam.split("=", 2);
                String key = pair[0];
                String value = pair[1];
                parsedParams.put(key, value);
                log.debug("key = " + key);
                log.debug("value = " + value);
            }
        }
        return parsedParams;
    }


    @Override
    public AdResponse loadAd(AdType type, Map<String, String> properties) {
        final Map<String, String> parsed;
        try {
            // Blocks on the config promise. An exception from get(), or a null params string
            // failing in split, goes to the catch below and yields an EmptyAdUnit.
            parsed = parseParams(this.config.getPromise().get().getParams());
            accountId = parsed.get("INMOBI_ACCOUNT_ID");
            placementId = parsed.get("INMOBI_PLACEMENT_ID");
            // Both ids are required. With either one missing, no SDK work is started and no
            // activity is needed.
            if (accountId == null || placementId == null) {
                log.debug("no ZONE_ID or APP_ID " + accountId + " " + placementId);
                return new EmptyAdUnit() {
                };
            }
            String bannerModeString = parsed.get("BANNER_MODE");
            // Boolean.parseBoolean is true only for "true" in any letter case, so values such as
            // "yes" or "1" leave the mode off.
            boolean bannerMode =
                    bannerModeString != null ? Boolean.parseBoolean(bannerModeString) : false;
            String bannerModeTwoString = parsed.get("BANNER_MODE_TWO");
            boolean bannerModeTwo =
                    bannerModeTwoString != null ? Boolean.parseBoolean(bannerModeTwoString) : false;
            final Activity activity;
            // Copy the shared activity under the lock so the rest of this call sees one consistent
            // value.
            synchronized (lock) {
                activity = currentActivity;
            }
            // Checked before initialization, so a load without an activity leaves initialized
            // false and a later call can still initialize.
            if (activity == null) {
                log.debug("activity null 1");
                return new EmptyAdUnit() {
                };
            }
            synchronized (lock) {
                // The flag is set and the init task posted while holding the lock, so concurrent
                // first loads post only one init. Other callers, and setActivity, block on the
                // lock until the sleep below ends.
                if (!initialized) {
                    initialized = true;
                    // Runs on the worker with the activity copied above. It reads accountId when
                    // it runs.
                    this.adContext.getWorker().post(new Runnable() {
                        @Override
                        public void run() {
                            InMobiSdk.init(activity, accountId);
                            // Only the presence of the key counts; its value is ignored.
                            if (parsed.containsKey("ENABLE_INMOBI_LOGGING")) {
                                InMobiSdk.setLogLevel(InMobiSdk.LogLevel.DEBUG);
                                com.inmobi.commons.core.utilities.Logger.a(com.inmobi.commons.core.utilities.Logger.InternalLogLevel.INTERNAL);

                            }
                            // A failure while reading the location is logged and does not stop the
                            // gender setting below.
                            try {
                                LocationManager locationmanager = (LocationManager) InMobiAdLoader.this.context.getSystemService(Context.LOCATION_SERVICE);
                                // Either the fine or the coarse permission is enough, but the
                                // location is always read from the GPS provider.
                                if (ActivityCompat.checkSelfPermission(InMobiAdLoader.this.context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(InMobiAdLoader.this.context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                    InMobiSdk.setLocation(locationmanager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
                                }
                            } catch (Throwable t) {
                                log.error("ERROR from getLocation(): ", t);
                            }
                            if (parsed.containsKey("USER_DATA_GENDER")) {
                                // Matches "m" or "f" in any letter case; any other value leaves
                                // the gender unset.
                                if (parsed.get("USER_DATA_GENDER").equalsIgnoreCase("m")) {
                                    InMobiSdk.setGender(InMobiSdk.Gender.MALE);
                                } else if (parsed.get("USER_DATA_GENDER").equalsIgnoreCase("f")) {
                                    InMobiSdk.setGender(InMobiSdk.Gender.FEMALE);
                                }
                            }
                        }

                    });

                    // Give the SDK time to initialize before the first request
                    long sleep = 500;
                    // INMOBI_SLEEP_TIME replaces the 500 ms wait. "skip" returns an EmptyAdUnit for
                    // this first call only, since initialized is already true. A non-numeric value
                    // throws and also ends in an EmptyAdUnit.
                    if (parsed.containsKey("INMOBI_SLEEP_TIME")) {
                        String sleepTime = parsed.get("INMOBI_SLEEP_TIME");
                        if (sleepTime.equalsIgnoreCase("skip")) {
                            return new EmptyAdUnit() {
                            };
                        }
                        sleep = Long.parseLong(sleepTime);
                    }
                    // A negative sleep value makes Thread.sleep throw, which also ends in an
                    // EmptyAdUnit.
                    Thread.sleep(sleep);
                }
            }
            log.debug("ZONE_ID APP_ID " + accountId + " " + placementId);
            // VIDEO and STATIC_INTERSTITIAL share the interstitial path, STATIC_MED_RECT and
            // STATIC_BANNER both load a 320x50 banner, and any other type breaks out to the
            // EmptyAdUnit at the end.
            switch (type) {
                case VIDEO:
                case STATIC_INTERSTITIAL:
                    // With BANNER_MODE, a 320x480 request is made first through requestBanner and
                    // its result is discarded; the returned ad is a separate 320x50 banner.
                    // BANNER_MODE wins if both flags are set. Each step waits up to its own
                    // timeout, so this path can block for about twice LOAD_TIMEOUT_MS.
                    if (bannerMode) {
                        requestBanner(320, 480, parsed);
                        return loadStaticBanner(320, 50,parsed);
                    } else if (bannerModeTwo) {
                        loadStaticBanner(320, 480,parsed);
                        return loadStaticBanner(320, 50,parsed);
                    }
                    if (interstitialManager == null) {
                        interstitialManager = new InterstitialHolder(context, accountId, placementId);

                    }
                    // Destroying first drops any wrapper from an earlier load, ready or not, so
                    // every interstitial load starts a fresh request. load() creates the new
                    // wrapper and, if the holder still has an activity from an earlier call,
                    // starts the SDK load with it. setActivity then stores this call's activity
                    // and starts the load if it has not begun.
                    interstitialManager.destroy();
                    interstitialManager.load();
                    interstitialManager.setActivity(activity);
                    // The stopwatch starts after the load is requested, so the timeout covers only
                    // the polling.
                    final StopWatch sw = new StopWatch();
                    sw.start();
                    // Poll until the interstitial is loaded, fails or the timeout passes
                    while (true) {
                        // A failed load exits early with an EmptyAdUnit instead of waiting out the
                        // timeout.
                        if (interstitialManager != null && interstitialManager.hasFailed()) {
                            return new EmptyAdUnit() {
                            };
                        }
                        // Ready means the wrapper's load-succeeded callback has fired. The
                        // result's view is an empty FrameLayout; the ad itself is shown by the
                        // start callback.
                        if (interstitialManager != null && interstitialManager.isInterstitialReady()) {
                            FrameLayout layout = new FrameLayout(context);
                            Mapper<Void, AdEvent> impressionCallback = new Mapper<Void, AdEvent>() {
                                @Override
                                public Void apply(AdEvent event) {
                                    log.debug("starting " + event);
                                    return null;
                                }
                            };
                            // The extras are a copy of all parsed params, so a NOT_EXPIRING_AD key
                            // in the config decides whether this result expires.
                            return new ExpiringAdResult(
                                    System.currentTimeMillis(),
                                    impressionCallback,
                                    new AdPresenter(adContext, layout),
                                    new HashMap<String, String>(parsed),
                                    new AdEventCallback() {
                                        @Override
                                        public void onShown() {
                                        }

                                        @Override
                                        public void onDismissed() {
                                        }
                                    },
                                    new Mapper<Void, Activity>() {
                                        // Runs when the result's attachActivity is called. It
                                        // shows the ad only if the holder still has a ready
                                        // wrapper. Showing clears the holder's wrapper, so a
                                        // second call does nothing until a new load.
                                        @Override
                                        public Void apply(Activity activity) {
                                            log.debug("Showing ad " + interstitialManager);
                                            if (interstitialManager != null && interstitialManager.isInterstitialReady()) {
                                                log.debug("Showing ad2 " + interstitialManager);
                                                interstitialManager.showInterstitial(activity);
                                            }
                                            return null;
                                        }
                                    },
                                    interstitialManager.getInterstitial());
                        }
                        try {
                            // Polls every 100 ms. An interrupt ends the wait with an EmptyAdUnit.
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            return new EmptyAdUnit() {
                            };
                        }
                        // Read on every pass. With the default 3500 ms and 100 ms sleeps, the loop
                        // polls about 35 times before giving up. A non-numeric LOAD_TIMEOUT_MS
                        // throws on the first pass, after the first sleep, and ends in an
                        // EmptyAdUnit.
                        long timeOut = 3500;
                        if (parsed.containsKey("LOAD_TIMEOUT_MS")) {
                            timeOut = Long.parseLong(parsed.get("LOAD_TIMEOUT_MS"));
                        }
                        if (sw.getElapsedTime() > timeOut) {
                            return new EmptyAdUnit() {
                            };
                        }
                    }
                case STATIC_MED_RECT:
                case STATIC_BANNER:
                    return loadStaticBanner(320, 50, parsed);
                default:
                    break;
            }
        } catch (Throwable e) {
            // Catches NumberFormatException from malformed params, an interrupted SDK wait and any
            // other error. All of them end in the EmptyAdUnit below.
            log.error("ERROR:", e);
        }
        return new EmptyAdUnit() {
        };
    }

    /**
     * Requests a banner of the given slot size through InMobiBanner.requestAd on the worker, then
     * waits for the request listener or the timeout. The outcome comes back through adUnitHolder,
     * whose set wakes the waiting thread.
     */
    private AdResponse requestBanner(final int width, final int height, final Map<String, String> params) {
        // set notifies on the holder itself, which is the monitor the wait loop below uses. The
        // notifyAll in finally wakes the waiter even if super.set throws.
        final ValueHolder<AdResponse> adUnitHolder = new ValueHolder<AdResponse>() {
            @Override
            public synchronized void set(AdResponse t) {
                try {
                    super.set(t);
                } finally {
                    notifyAll();
                }
            }
        };

        final ValueHolder<AdCloseCallback> closeCallbackHolder = new ValueHolder<>();
        final ValueHolder<Boolean> cancelled = new ValueHolder<>();
        cancelled.set(false);
        final Activity activity;
        synchronized (lock) {
            activity = currentActivity;
        }
        if (activity == null) {
            log.info("activity null returning no ad");
            return new EmptyAdUnit() {
            };
        }
        adContext.getWorker().post(new Runnable() {
            @Override
            public void run() {
                log.debug("doing request");
                // placementId must parse as a long. If it does not, the throw happens on the
                // worker, nothing is set in the holder, and the caller ends at the timeout.
                InMobiAdRequest request = new InMobiAdRequest.Builder(Long.parseLong(placementId)).setSlotSize(width, height).build();
                InMobiBanner.BannerAdRequestListener listener = new InMobiBanner.BannerAdRequestListener() {
                    @Override
                    public void onAdRequestCompleted(InMobiAdRequestStatus inMobiAdRequestStatus, InMobiBanner inMobiBanner) {
                        log.debug("request completeed");
                        // Any status other than NO_ERROR, or a null banner, delivers an EmptyAdUnit at
                        // once and ends the wait early.
                        if (inMobiAdRequestStatus.getStatusCode() == InMobiAdRequestStatus.StatusCode.NO_ERROR) {
                            if (inMobiBanner != null) {
                                log.debug("created not null");
                                Mapper<Void, AdEvent> impressionCallback = new Mapper<Void, AdEvent>() {
                                    @Override
                                    public Void apply(AdEvent event) {
                                        log.debug("onStart");
                                        return null;
                                    }
                                };
                                BannerAdResult bannerAdResult = new BannerAdResult(
                                        System.currentTimeMillis(),
                                        impressionCallback,
                                        new AdPresenter(adContext, inMobiBanner),
                                        params,
                                        new AdEventCallback() {
                                            @Override
                                            public void onShown() {
                                            }

                                            @Override
                                            public void onDismissed() {
                                            }
                                        }
                                );
                                adUnitHolder.set(bannerAdResult);
                                return;
                            }
                        }
                        log.info("ad null returning no ad");
                        adUnitHolder.set(new EmptyAdUnit() {
                        });
                    }
                };

                InMobiBanner.requestAd(activity, request, listener);
            }
        });

        // Defaults to 3500 ms; LOAD_TIMEOUT_MS overrides it. A non-numeric value throws out of
        // this method into loadAd's catch, after the request is already posted.
        long time = 3500;
        if (params.containsKey("LOAD_TIMEOUT_MS")) {
            time = Long.parseLong(params.get("LOAD_TIMEOUT_MS"));
        }
        final long timeout1 = time;
        StopWatch sw = new StopWatch();
        sw.start();
        // Wait for the listener to deliver a result or for the timeout to pass
        synchronized (adUnitHolder) {
            // set is synchronized on the holder, so it can only run while this thread is inside
            // wait, and its notifyAll ends that wait at once. The 20 ms slices limit how late the
            // timeout is noticed.
            while (true) {
                if (adUnitHolder.get() != null) {
                    break;
                }
                boolean interrupted = false;
                try {
                    adUnitHolder.wait(20);
                } catch (InterruptedException e) {
                    interrupted = true;
                }
                // A timeout and an interrupt are handled the same way, with an EmptyAdUnit.
                if (timeout1 < sw.getElapsedTime()) {
                    log.info("TIMEOUT EXPIRED");
                    interrupted = true;
                }

                if (interrupted) {
                    cancelled.set(true);
                    AdCloseCallback closeCallback = closeCallbackHolder.get();
                    if (closeCallback != null) {
                        closeCallback.onClose();
                    }
                    log.error("Interrupted during refresh");
                    return new EmptyAdUnit() {
                    };
                }
            }
        }
        // Reaching here means the holder is non-null. It may still be an EmptyAdUnit set by the
        // listener.
        AdResponse adUnit = adUnitHolder.get();
        log.debug("returning ad unit " + adUnit);
        return adUnitHolder.get();
    }

    /**
     * Builds and loads a banner view on the main looper, then waits for its listener or the
     * timeout, like requestBanner. The caller must not be on the main thread: the wait below would
     * block it, the posted load could not run, and the call would end in an EmptyAdUnit after the
     * timeout.
     */
    private AdResponse loadStaticBanner(final int width, final int height, final Map<String, String> params) {
        log.info("static banner type");
        final ValueHolder<AdResponse> adUnitHolder = new ValueHolder<AdResponse>() {
            @Override
            public synchronized void set(AdResponse t) {
                try {
                    super.set(t);
                } finally {
                    notifyAll();
                }
            }
        };

        final ValueHolder<AdCloseCallback> closeCallbackHolder = new ValueHolder<>();
        final ValueHolder<Boolean> cancelled = new ValueHolder<>();
        cancelled.set(false);
        final Activity activity;
        synchronized (lock) {
            activity = currentActivity;
        }
        if (activity == null) {
            log.info("activity null returning no ad");
            return new EmptyAdUnit() {
            };
        }
        // The view is created and loaded on the main looper with the activity copied above.
        // placementId is read when the task runs, and a non-numeric value throws there, leaving
        // the holder empty until the timeout.
        new MainHandler(android.os.Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                InMobiBanner banner = new InMobiBanner(activity, Long.parseLong(placementId));
                Map<String, String> extras = new HashMap<>();
                // These extras go on the SDK request. They are separate from the params stored in
                // the result.
                extras.put("tp", "c_welrenex");
                extras.put("tp-ver", String.valueOf(AdStats.getVersion()));
                banner.setExtras(extras);
                banner.setListener(new InMobiBanner.BannerAdListener() {

                    @Override
                    public void onAdLoadSucceeded(InMobiBanner inMobiBanner) {
                        log.info("loaded success");
                        if (inMobiBanner != null) {
                            log.debug("created not null");
                            Mapper<Void, AdEvent> impressionCallback = new Mapper<Void, AdEvent>() {
                                @Override
                                public Void apply(AdEvent event) {
                                    log.debug("onStart");
                                    return null;
                                }
                            };

                            // The presenter wraps the banner built in this task, not the
                            // listener's argument. The null check only chooses between an ad and
                            // an EmptyAdUnit.
                            BannerAdResult bannerAdResult = new BannerAdResult(
                                    System.currentTimeMillis(),
                                    impressionCallback,
                                    new AdPresenter(adContext, banner),
                                    params,
                                    new AdEventCallback() {
                                        @Override
                                        public void onShown() {
                                        }

                                        @Override
                                        public void onDismissed() {
                                        }
                                    }
                            );
                            adUnitHolder.set(bannerAdResult);
                        } else {
                            log.info("ad null returning no ad");
                            adUnitHolder.set(new EmptyAdUnit() {
                            });
                        }
                    }

                    // A failed load sets an EmptyAdUnit at once, so the waiting caller returns
                    // without waiting out the timeout.
                    @Override
                    public void onAdLoadFailed(InMobiBanner inMobiBanner, InMobiAdRequestStatus inMobiAdRequestStatus) {
                        log.info("onAdLoadFailed " + inMobiAdRequestStatus.getMessage());
                        adUnitHolder.set(new EmptyAdUnit() {
                        });
                    }

                    // The display, dismissal and interaction callbacks only log. None of these
                    // events reaches the result's listener.
                    @Override
                    public void onAdDisplayed(InMobiBanner inMobiBanner) {
                        log.info("onAdDisplayed ");
                    }

                    @Override
                    public void onAdDismissed(InMobiBanner inMobiBanner) {
                        log.info("onAdDisplayed ");
                    }

                    @Override
                    public void onAdInteraction(InMobiBanner inMobiBanner, Map<Object, Object> objectObjectMap) {
                        log.info("onAdDisplayed ");
                    }

                    @Override
                    public void onUserLeftApplication(InMobiBanner inMobiBanner) {
                        log.info("onAdDisplayed ");
                    }

                    @Override
                    public void onAdRewardActionCompleted(InMobiBanner inMobiBanner, Map<Object, Object> objectObjectMap) {
                        log.info("onAdDisplayed ");
                    }
                });
                // With auto refresh off, the banner shows only the ad from this load. Its size
                // comes from the caller, 320x50 or 320x480.
                banner.setEnableAutoRefresh(false);
                banner.setBannerSize(width, height);
                banner.load();
            }
        });
        long time = 3500;
        if (params.containsKey("LOAD_TIMEOUT_MS")) {
            time = Long.parseLong(params.get("LOAD_TIMEOUT_MS"));
        }
        final long timeout1 = time;
        StopWatch sw = new StopWatch();
        sw.start();
        // Wait for the listener to deliver a result or for the timeout to pass
        synchronized (adUnitHolder) {
            // Same wait as in requestBanner: the listener's set can run only while this thread is
            // in wait, and a timeout or interrupt returns an EmptyAdUnit.
            while (true) {
                if (adUnitHolder.get() != null) {
                    break;
                }
                boolean interrupted = false;
                try {
                    adUnitHolder.wait(20);
                } catch (InterruptedException e) {
                    interrupted = true;
                }
                if (timeout1 < sw.getElapsedTime()) {
                    log.info("TIMEOUT EXPIRED");
                    interrupted = true;
                }

                if (interrupted) {
                    cancelled.set(true);
                    AdCloseCallback closeCallback = closeCallbackHolder.get();
                    if (closeCallback != null) {
                        closeCallback.onClose();
                    }
                    log.error("Interrupted during refresh");
                    return new EmptyAdUnit() {
                    };
                }
            }
        }
        AdResponse adUnit = adUnitHolder.get();
        log.debug("returning ad unit " + adUnit);
        return adUnitHolder.get();
    }


}
