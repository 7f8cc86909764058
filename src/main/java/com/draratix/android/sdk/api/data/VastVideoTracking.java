/*
 * Holds tracking pixel URLs for each event in insertion order, and merges new pixel maps into an
 * existing instance or a fresh one.
 */
package com.draratix.android.sdk.api.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The tracking pixel URLs of an offer's video, by event name (impression, start, complete, ...).
 */
public class VastVideoTracking {
    public final Map<String, List<String>> pixels = new LinkedHashMap<>();

    public static VastVideoTracking getVastVideoTracking(Map<String, List<String>> pixels) {
        return getVastVideoTracking(null, pixels);
    }

    /**
     * Adds the pixels to the existing tracking, or to a new one when there is none.
     */
    public static VastVideoTracking getVastVideoTracking(VastVideoTracking existing, Map<String, List<String>> pixels) {
        // Merging changes and returns existing, e.g. {start:[a]} plus {start:[b], complete:[c]}
        // gives {start:[a, b], complete:[c]}; duplicate URLs are kept.
        VastVideoTracking tracking = existing != null ? existing : new VastVideoTracking();
        for (Map.Entry<String, List<String>> entry : pixels.entrySet()) {
            List<String> urls = tracking.pixels.get(entry.getKey());
            // A new event gets a list of its own, so the caller's lists are copied, never stored.
            if (urls == null) {
                urls = new ArrayList<>();
                tracking.pixels.put(entry.getKey(), urls);
            }
            urls.addAll(entry.getValue());
        }
        return tracking;
    }
}
