// Stand-in for the video ad SDK of com.vungle.publisher: after init, each placement id that has an ad (FILLED_PLACEMENTS) is reported available, loadAd caches it and playAd plays it to the end (noted in PLAYED); listeners hear each step on the main looper; nothing goes over the network.
package com.vungle.publisher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class VunglePub {

    /** The placement ids that have an ad; the others never become available. */
    public static final Set<String> FILLED_PLACEMENTS = ConcurrentHashMap.newKeySet();
    /** The placements played, in order. */
    public static final List<String> PLAYED = Collections.synchronizedList(new ArrayList<String>());

    private static final VunglePub INSTANCE = new VunglePub();

    private final List<VungleAdEventListener> listeners = new CopyOnWriteArrayList<VungleAdEventListener>();
    private final Set<String> placements = ConcurrentHashMap.newKeySet();
    private final Set<String> cached = ConcurrentHashMap.newKeySet();
    private final AdConfig globalAdConfig = new AdConfig();

    public static VunglePub getInstance() {
        return INSTANCE;
    }

    /** Starts the SDK for the app id and its placements; init fails without an app id or placements. */
    public void init(Context context, String appId, String[] placementIds, final VungleInitListener listener) {
        final boolean ok = appId != null && placementIds != null && placementIds.length > 0;
        if (ok) {
            placements.addAll(Arrays.asList(placementIds));
        }
        onMainThread(new Runnable() {
            @Override
            public void run() {
                if (ok) {
                    listener.onSuccess();
                } else {
                    listener.onFailure(new IllegalArgumentException("no app id or placements"));
                }
            }
        });
    }

    /** A new listener hears which of the started placements have an ad. */
    public void addEventListeners(final VungleAdEventListener listener) {
        listeners.add(listener);
        for (final String placement : placements) {
            final boolean available = FILLED_PLACEMENTS.contains(placement);
            onMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onAdAvailabilityUpdate(placement, available);
                }
            });
        }
    }

    public void removeEventListeners(VungleAdEventListener listener) {
        listeners.remove(listener);
    }

    /**
     * Caches at once and tells no listener, whereas the Vungle SDK downloads the ad and reports it
     * through onAdAvailabilityUpdate.
     */
    public void loadAd(String placementId) {
        if (placements.contains(placementId) && FILLED_PLACEMENTS.contains(placementId)) {
            cached.add(placementId);
        }
    }

    public boolean isAdPlayable(String placementId) {
        return cached.contains(placementId);
    }

    /** Plays a cached ad to its end; otherwise the listeners hear that it cannot play. */
    public void playAd(final String placementId, AdConfig config) {
        final boolean playable = cached.remove(placementId);
        onMainThread(new Runnable() {
            @Override
            public void run() {
                if (!playable) {
                    for (VungleAdEventListener listener : listeners) {
                        listener.onUnableToPlayAd(placementId, "no ad cached");
                    }
                    return;
                }
                PLAYED.add(placementId);
                for (VungleAdEventListener listener : listeners) {
                    listener.onAdStart(placementId);
                }
                for (VungleAdEventListener listener : listeners) {
                    listener.onAdEnd(placementId, false, false);
                }
            }
        });
    }

    public AdConfig getGlobalAdConfig() {
        return globalAdConfig;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    private static void onMainThread(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
