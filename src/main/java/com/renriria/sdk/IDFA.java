/*
 * Holds an advertising identifier in static state and fills it once through an
 * AdvertisingIdFetcher. get() returns the initial value until a fetch delivers a non-empty one,
 * and the result callback reports whether that happened.
 */
package com.renriria.sdk;

import android.content.Context;
import android.webkit.ValueCallback;

public class IDFA {

    private static String identifier = "00000000-0000-0000-0000-000000000000";
    private static boolean initialized = false;

    private IDFA() {
        // disable instance creation
    }

    public static void init(Context context, final ValueCallback<Boolean> result) {
        // The flag is set before the fetch starts, so later calls do nothing while a fetch is
        // pending or after one has succeeded.
        if (!initialized && null != context) {

            initialized = true;
            final AdvertisingIdFetcher fetcher = new AdvertisingIdFetcher(context, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    setIdentifier(value);
                }

                public void setIdentifier(String newIdentifier) {

                    applyIdentifier(newIdentifier, result);
                }
            });
            fetcher.execute();

        }
    }

    private static void applyIdentifier(String newIdentifier, ValueCallback<Boolean> result) {

        // A null or empty value clears the flag, so the next init call fetches again.
        if (newIdentifier != null && !newIdentifier.equals(""))
        {
            identifier = newIdentifier;
            result.onReceiveValue(true);
        }
        else
        {
            initialized = false;
            result.onReceiveValue(false);
        }
    }

    public static String get()
    {
        return identifier;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
