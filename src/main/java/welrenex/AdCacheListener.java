/*
 * Reacts to a finished load attempt by picking a strategy for the session's event and queuing a
 * session callback task on AdEngine.callbackThreads. Under the active strategy it takes the result
 * out of the loader and routes it by type. A loaded ad is logged to the tracker and handed to
 * onAdLoaded. A skipped result goes to onAdSkipped, and anything else goes to onNoAd. Under
 * fallback it only asks whether the loader holds an ad. Nothing happens when the session has no
 * loader. The session field is package-visible so the task classes can reach it.
 */
package welrenex;

import com.welrenex.postitial.AdEngine;
import com.welrenex.postitial.loader.LoadedAd;

public final class AdCacheListener implements AttemptCallback {

    private final AdClient tracker;
    final AdSession session;
    private final AdContext deviceInfo;
    private final AdTerminationTracker capStore;

    public AdCacheListener(AdContext deviceInfo,
                           AdTerminationTracker capStore,
                           AdSession session,
                           AdClient tracker) {

        this.tracker = tracker;
        this.session = session;
        this.deviceInfo = deviceInfo;
        this.capStore = capStore;
    }

    @Override
    public final void onComplete() {
        AdEngine.getLogger().debug("ad cached");

        // A new selector is built on every completion, so each call reads the current rich-media
        // flag and the last-termination value.
        AdStrategySelector selector = new AdStrategySelector(deviceInfo, capStore);

        SessionAdLoader loader = session.getAdLoader();

        if (loader != null) {
            AdEngine.getLogger().debug("request " + loader);
            AdStrategy strategy = selector.select(session.getEvent());

            if (strategy instanceof ActiveAdStrategy) {
                AdEngine.getLogger().debug("session detected");

                // consumeAd removes the result from the loader, so only this branch takes it; the
                // fallback branch below leaves it in place and only checks hasLoadedAd.
                final AdLoadResult adLoad = loader.consumeAd();


                AdEngine.getLogger().debug("adload: " + adLoad);
                AdEngine.getLogger().debug("adloadclass: " + adLoad.getClass());

                if (adLoad instanceof LoadedAd) {
                    // The dispose task is queued before the tracking and AdReadyTask, but whether
                    // they run in that order depends on how callbackThreads schedules work.
                    AdEngine.callbackThreads.execute(new SessionDetectedTask(this));

                    LoadedAd loadedAd = (LoadedAd) adLoad;

                    // Tracked twice: first the ad type codes, then the type with build identity.
                    tracker.logListEvent(loadedAd.getTerminationType().getAdTypePriorities(), session.getEvent());
                    tracker.logImpression(loadedAd.getTerminationType(), loadedAd.getAdType(), session.getEvent(), AdStats.getBuildId(), AdStats.getBuildNumber());

                    AdEngine.callbackThreads.execute(new AdReadyTask(this, loadedAd));
                } else if (adLoad instanceof SkippedAdResult) {
                    AdEngine.callbackThreads.execute(new AdFailedTask(this, adLoad));
                } else {
                    AdEngine.callbackThreads.execute(new NoAdLoadedTask(this));
                }
            } else {
                AdEngine.getLogger().debug("session not detected");

                if (loader.hasLoadedAd()) {
                    AdEngine.getLogger().debug("session ad is Loaded");
                    AdEngine.callbackThreads.execute(new SessionLoadedTask(this));
                } else {
                    AdEngine.getLogger().debug("session ad is not loaded");
                    AdEngine.callbackThreads.execute(new SessionNotLoadedTask(this));
                }
            }

            // Runs on both strategy paths whenever a loader exists, after the chosen task has been
            // queued.
            tracker.start(null);
        }
    }

}
