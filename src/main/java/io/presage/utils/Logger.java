/*
 * Thin static wrappers that pass a tag and a message to the platform log at error, warning, debug
 * or info level.
 */
package io.presage.utils;

import android.util.Log;

/**
 * The SDK's log, written to the platform log.
 */
public class Logger {

    public static void error(String tag, String message, Throwable e) {
        // String.valueOf sends a null message as the text "null".
        Log.e(tag, String.valueOf(message), e);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }
}
