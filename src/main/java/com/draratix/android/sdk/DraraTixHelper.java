package com.draratix.android.sdk;

import android.content.Context;

/**
 * Holds the application context the SDK was started with.
 */
public final class DraraTixHelper {
    private static Context context;

    private DraraTixHelper() {
    }

    static void setContext(Context context) {
        DraraTixHelper.context = context.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
