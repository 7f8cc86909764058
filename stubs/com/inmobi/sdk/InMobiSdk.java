// Stand-in for the ad network SDK of com.inmobi: its start with an account id, the placement ids that have an ad, and what was shown; nothing goes over the network.
package com.inmobi.sdk;

import android.content.Context;
import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class InMobiSdk {

    /** The placement ids that get an ad; the others get no fill. */
    public static final Set<Long> FILLED_PLACEMENTS = ConcurrentHashMap.newKeySet();
    /** What was shown, in order: "interstitial PLACEMENT". */
    public static final List<String> SHOWN = Collections.synchronizedList(new ArrayList<String>());

    private static volatile String accountId;
    private static volatile Gender gender;
    private static volatile Location location;

    private InMobiSdk() {
    }

    /**
     * Only stores the id, so any non-null value counts as started for loads, with no check of the
     * account as the SDK makes.
     */
    public static void init(Context context, String accountId) {
        InMobiSdk.accountId = accountId;
    }

    /** The account id the SDK was started with, or null before init. */
    public static String getAccountId() {
        return accountId;
    }

    /**
     * Ignored here, while the SDK sets how much it logs.
     */
    public static void setLogLevel(LogLevel logLevel) {
    }

    public static void setLocation(Location location) {
        InMobiSdk.location = location;
    }

    public static void setGender(Gender gender) {
        InMobiSdk.gender = gender;
    }

    public enum LogLevel {
        DEBUG
    }

    public enum Gender {
        MALE, FEMALE
    }
}
