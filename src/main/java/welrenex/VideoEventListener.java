/*
 * Receives load and playback events for one ViewableAd and records them as "true" flags in the
 * ad's property states. When the ad is created, its event callback replaces the ad's default
 * listener, and its view is attached on the environment handler through ViewCreatedRunnable.
 * onError only logs.
 */
package welrenex;

import java.util.Map;

final class VideoEventListener implements
        SolicitListener {
    private HighlanderProvider highlanderProvider;
    private ViewableAd ad;

    /**
     * Each flag makes its event act only the first time it fires on this listener.
     */
    private boolean startedFired;
    private boolean doneFired;

    final AdAttacher attacher;
    private Map params;

    VideoEventListener(HighlanderProvider highlanderProvider, ViewableAd ad,
            AdAttacher attacher, Map params) {
        this.highlanderProvider = highlanderProvider;
        this.ad = ad;
        this.attacher = attacher;
        this.params = params;
    }

    @Override
    public final void onStart() {

        HighlanderProvider.logger.debug("onComplete videoStarted " + ad);
        ViewableAd lad = ad;
        if (lad != null) {
            lad.getPropertyStates().putValue("ON_DISMISSED", "true");
        }
    }

    @Override
    public final void onAdLoaded(AdSource created, AdEventCallback callback) {
        // Set before the view is posted, so events from the attached view reach this callback
        // rather than NoOpAdListener.
        ad.setListener(callback);

        HighlanderProvider.logger.debug("onCreated");

        highlanderProvider.adEnvironment.getHandler().post(
                new ViewCreatedRunnable(this, created));
    }

    @Override
    public final void onError(AdException error) {
        HighlanderProvider.logger.error("FAILED TO CREATE AD VIEW: "
                + error);

    }

    @Override
    public final void onComplete(boolean skipped) {
        // Only the first onComplete counts. Example: a skip followed by a finish sets only
        // VIDEO_SKIPPED and sends no ping.
        if (!doneFired) {
            doneFired = true;
            ViewableAd lad = ad;
            if (lad != null) {
                if (skipped) {
                    lad.getPropertyStates().putValue("VIDEO_SKIPPED",
                            "true");
                } else {
                    lad.getPropertyStates().putValue("VIDEO_DONE", "true");
                    // The ping happens only on a finish that was not skipped. If the promos lack
                    // the key, null is passed to UrlPinger as it is.
                    String videoCompletionUrl = (String) params.get("REWARDED_VIDEO_COMPLETION_URL");
                    UrlPinger.ping(videoCompletionUrl);
                }
            }
        }
    }

    @Override
    public final void onPause() {
        // VIDEO_STARTED is set on the first onPause, and later pauses change nothing.
        if (!startedFired) {
            startedFired = true;
            HighlanderProvider.logger.debug("onComplete videoStarted " + ad);
            ViewableAd lad = ad;
            if (lad != null) {
                lad.getPropertyStates().putValue("VIDEO_STARTED",
                        "true");
            }
        }

    }

    @Override
    public final void onClose() {
        ViewableAd lad = ad;
        if (lad != null) {
            lad.getPropertyStates().putValue("ALLOW_EXPAND_ON_INTERACTION", "true");
        }
    }
}
