package com.renriria.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;

public class FMSDKUtils {

    private FMSDKUtils() {
        // disable instance creation
    }

    /**
     * A null context gives false. Only an active network that is connected counts.
     */
    public static boolean isNetworkAvailable(Context context) {
        boolean available = false;
        if( context != null ) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            available = activeNetwork != null && activeNetwork.isConnected();
        }
        return available;
    }

    /**
     * Converts pixel value into dp.
     * @param pixelValue: pixel value to convert into dp.
     * @param metrics: Display metrics of the associated view.
     * @return pixels in dp.
     */
    public static int convertToDips(final int pixelValue, final DisplayMetrics metrics) {
        // A null metrics returns the input unchanged.
        int converted = pixelValue;
        if (metrics != null) {
            // The +0.5f rounds to the nearest whole number for non-negative input. Example: 100 px
            // at density 1.5 gives 66.67 + 0.5, which becomes 67 dp.
            converted = (int)(pixelValue / metrics.density + 0.5f);
        }
        return converted;
    }

    /**
     * Converts dp value into pixels based on display metrics.
     * @param dipValue: dp value to convert into pixels.
     * @param metrics: Display metrics of the associated view.
     * @return dips in pixels
     */
    public static int convertToPixels(final int dipValue, final DisplayMetrics metrics) {
        int converted = dipValue;
        if (metrics != null) {
            // This truncates and does not round, unlike convertToDips. Example: 25 dp at density
            // 1.5 gives 37.5, which becomes 37 px.
            converted = (int)(dipValue * metrics.density);
        }
        return converted;
    }

    /**
     * Returns the version of SDK as a String
     * @return major.minor.patch version
     */
    public static String getVersion() {
        return "1.5.1";
    }

    /**
     * Tests if a bit mask contains a flag.
     * @param bitmask: mask to be tested for the presence of a flag.
     * @param flag: test to see of the bit mask contains the flag.
     * @return true if the flag is set in the bit mask.
     */
    public static boolean bitMaskHasFlag(int bitmask, int flag) {
        // True if any bit of flag is set, not all of them. Example: mask 0b0101 with flag 0b0110
        // gives true. A flag of 0 always gives false.
        return (bitmask & flag) != 0;
    }
}
