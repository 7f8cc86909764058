/*
 * Manages one ad load for a session. requestAd starts the first load through startLoad, which
 * submits an AdLoadAttemptRunnable to loaderExecutor. performLoad runs one WaterfallLoader pass
 * and turns failure into NoAdResult. loadedAd holds the result for consumeAd, getLoadedAd and
 * hasLoadedAd. cancel interrupts the load and expiry tasks, marks the loader cancelled, and can
 * hand a ShutdownTask to AdEngine.shutdownThreads. Methods that change state synchronize on this,
 * and the volatile fields let executor threads see the latest values.
 */
package welrenex;

import com.welrenex.postitial.AdEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs ad loads on loaderExecutor, with at most one tracked load task. After a cancel that stopped
 * a task, requestAd throws.
 */
public class SessionAdLoader {
    final ClientSettings settings;

    final ExecutorService loaderExecutor;
    private final AdTerminationTracker terminationTracker;
    private final Map<String, String> params;
    /**
     * Never assigned in this class; it is package-private and volatile, so a load thread can
     * publish its result and synchronized readers see it.
     */
    volatile AdLoadResult loadedAd;
    final LoadRequestListener fallbackHandler;
    static final Logger logger = LoggerFactory
            .getLogger(SessionAdLoader.class);
    /**
     * Null until requestAd first runs and never set back to null here, which is why later
     * requestAd calls do nothing.
     */
    private volatile Future<?> loadTask;
    private volatile Future<?> expireTask;
    private final AdContext environment;
    private final ValueSource<AdConfig4, ConfigProvider> providerCache;
    /**
     * Set only by cancel when a load task exists; once true, requestAd throws and hasLoadedAd
     * returns false.
     */
    private volatile boolean cancelled;

    public SessionAdLoader(AdContext env, ExecutorService executor,
            LoadRequestListener fallbackHandler, ClientSettings settings,
            AdTerminationTracker terminationTracker,
            ValueSource<AdConfig4,
                    ConfigProvider> providerCache, Map<String, String> params) {
        super();
        this.params = params;

        this.settings = settings;
        this.terminationTracker = terminationTracker;
        this.environment = env;
        loaderExecutor = executor;
        this.fallbackHandler = fallbackHandler;
        this.providerCache = providerCache;
    }

    /**
     * Synchronized with cancel, so expireTask is set either before cancel reads it or after cancel
     * has finished.
     */
    private synchronized void scheduleExpiry(long delay) {
        logger.debug("expire load");
        // A zero or negative delay schedules nothing.
        if (delay > 0) {
            expireTask = loaderExecutor.submit(new DelayedCallbackTask(this,
                    delay));

        }

    }

    /**
     * The callback argument is ignored.
     */
    static void scheduleExpiry(SessionAdLoader loader, long delay,
            AttemptCallback callback) {
        loader.scheduleExpiry(delay);
    }

    final synchronized void startLoad(List<Integer> attempts,
            AttemptCallback callback) {
        // The new task is submitted before the old one is cancelled, so loadTask is never null in
        // between. The old task gets an interrupt.
        Future<?> oldLoadTask = loadTask;

        loadTask = loaderExecutor.submit(new AdLoadAttemptRunnable(this,
                attempts, callback));

        if (oldLoadTask != null) {

            // cancel(true) interrupts the old task's thread if that task is running; a task that
            // has not started yet never runs.
            oldLoadTask.cancel(true);
        }

    }

    /**
     * On failure it notifies fallbackHandler and returns NoAdResult, never null. hasLoadedAd does
     * not count NoAdResult.
     */
    final AdLoadResult performLoad() {

        AdLoadResult ad;
        logger.debug("attempt ad load");
        try {

            // A new WaterfallLoader is built on every call, so attempts share only the
            // providerCache, the tracker, the handler and the settings.
            ad = new WaterfallLoader(environment,
                    fallbackHandler, settings, terminationTracker,
                    providerCache, params).load();
        } catch (AdLoadException e) {
            // Only AdLoadException reaches the handler and becomes NoAdResult; any other exception
            // propagates to the caller.
            fallbackHandler.onGiveUp();
            logger.error("couldn't load ad", e);
            ad = new NoAdResult();

        }
        return ad;
    }

    /**
     * Returns the loaded ad, if any, and cancels the loader.
     *
     * @return the loaded ad or null
     */

    public synchronized AdLoadResult consumeAd() {
        // Passes false, so no shutdown task is run.
        logger.debug("consume ad load");
        // Read before cancel(false) because cancel sets cancelled, after which hasLoadedAd reports
        // false; loadedAd itself is not cleared.
        AdLoadResult ad = loadedAd;
        cancel(false);
        return ad;
    }

    public synchronized void requestAd(AttemptCallback cb) {
        if (cancelled) {
            throw new IllegalStateException("loader was cancelled");
        }
        // Only the first call starts a load. Later calls are ignored while loadTask is set, even
        // if the task has finished. Attempts start as [0].
        if (loadTask == null) {

            List<Integer> attempts = new ArrayList<Integer>();
            attempts.add(0);
            startLoad(attempts, cb);
        }
    }

    /**
     * Cancels this loader.
     *
     * @param shutdownThreads whether to run the shutdown task
     */
    public synchronized void cancel(boolean shutdownThreads) {
        logger.debug("cancel called");
        try {
            // If no load was ever started, this does nothing and cancelled stays false. Any
            // exception is swallowed and logged at debug.
            if (loadTask != null) {
                // Interrupts a running load; cancelling a task that has already finished has no
                // effect.
                loadTask.cancel(true);
                if (expireTask != null) {
                    expireTask.cancel(true);
                }
                cancelled = true;
                new StopWatch().start();
                if (shutdownThreads) {
                    // The ShutdownTask goes to AdEngine.shutdownThreads rather than to
                    // loaderExecutor.
                    AdEngine.shutdownThreads
                            .execute(new ShutdownTask(this));
                }

            }
        } catch (Throwable t) {
            logger.debug("failed cancel", t);
        }
    }

    public synchronized AdLoadResult getLoadedAd() {
        // Unlike hasLoadedAd, this returns NoAdResult, and the result of a cancelled loader, as
        // they are.
        return loadedAd;
    }

    public synchronized boolean hasLoadedAd() {
        // True only for a real ad on a loader that is not cancelled.
        return loadedAd != null && !cancelled && !(loadedAd instanceof NoAdResult);
    }
}
