// Stand-in for a video ad of the com.jirbo.adcolony SDK, made for a zone id: shown, it plays to the end when its zone has an ad (FILLED_ZONES) and is not shown otherwise; its listener hears the start and the end of the attempt.
package com.jirbo.adcolony;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AdColonyAd {

    /** The zone ids that have an ad. */
    public static final Set<String> FILLED_ZONES = ConcurrentHashMap.newKeySet();

    private final String zoneId;
    private AdColonyAdListener listener;
    private boolean shown;

    public AdColonyAd(String zoneId) {
        this.zoneId = zoneId;
    }

    public AdColonyAd withListener(AdColonyAdListener listener) {
        this.listener = listener;
        return this;
    }

    public void show() {
        shown = FILLED_ZONES.contains(zoneId);
        if (listener == null) {
            return;
        }
        if (shown) {
            listener.onAdColonyAdStarted(this);
        }
        listener.onAdColonyAdAttemptFinished(this);
    }

    /**
     * Always false here, as every shown ad plays to its end.
     */
    public boolean skipped() {
        return false;
    }

    public boolean notShown() {
        return !shown;
    }

    public boolean canceled() {
        return false;
    }
}
