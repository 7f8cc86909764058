// Stand-in for the mobile ads SDK's entry class (com.google.android.gms.ads, its API before unified native ads): keeps which ad unit ids have an ad and what was shown; nothing goes over the network.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.reward.RewardedVideoAd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MobileAds {

    /** The ad unit ids that get an interstitial, a rewarded video or a banner; the others get no fill. */
    public static final Set<String> FILLED_UNITS = ConcurrentHashMap.newKeySet();
    /** The native ad each ad unit id gets; the others get no fill. */
    public static final Map<String, NativeAd> NATIVE_ADS = new ConcurrentHashMap<String, NativeAd>();
    /** What was shown, in order: "interstitial UNIT" or "rewarded UNIT". */
    public static final List<String> SHOWN = Collections.synchronizedList(new ArrayList<String>());

    /** The error code of a load that found no ad. */
    public static final int NO_FILL = 3;

    private MobileAds() {
    }

    /**
     * Each call gives a new instance here, whereas the SDK hands out one shared instance, so a
     * listener set on one is not seen by another.
     */
    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new RewardedVideoAd();
    }

    /** Runs the task on the main looper, where the SDK calls its listeners. */
    public static void onMainThread(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
