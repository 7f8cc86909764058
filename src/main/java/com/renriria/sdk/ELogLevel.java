/*
 * Log severity levels, each with a label and a number where a higher number means more verbose
 * output, from DEBUG at 5 down to OFF at 0. fromInteger and fromString turn a number or a label
 * back into a level, and both fall back to WARNING for input they do not match.
 */
package com.renriria.sdk;

import android.text.TextUtils;

import java.util.Locale;

public enum ELogLevel {
    DEBUG("DEBUG", 5),
    LOG("LOG", 4),
    INFO("INFO", 3),
    WARNING("WARNING", 2),
    ERROR("ERROR", 1),
    OFF("OFF", 0);

    private String label;
    private int intValue;

    ELogLevel(String label, int intValue) {
        this.label = label;
        this.intValue = intValue;
    }

    /**
     * The label matches the constant name, so fromString(level.toString()) gives back the same
     * level.
     */
    @Override
    public String toString() {
        return label;
    }

    public int getIntValue() {
        return intValue;
    }

    /**
     * Only 0 to 5 are matched, and no clamping is done, so 7 or -1 give WARNING rather than DEBUG
     * or OFF.
     */
    public static ELogLevel fromInteger(int intValue) {
        ELogLevel eLogLevel = WARNING;
        switch (intValue) {
            case 5:
                eLogLevel = DEBUG;
                break;
            case 4:
                eLogLevel = LOG;
                break;
            case 3:
                eLogLevel = INFO;
                break;
            case 2:
                eLogLevel = WARNING;
                break;
            case 1:
                eLogLevel = ERROR;
                break;
            case 0:
                eLogLevel = OFF;
                break;
        }
        return eLogLevel;
    }

    public static ELogLevel fromString(String logLevelAsString) {
        ELogLevel eLogLevel = WARNING;
        // Null or empty input returns WARNING before toUpperCase runs, so a null string never
        // reaches it.
        if( TextUtils.isEmpty( logLevelAsString ) )
            return eLogLevel;

        // Uppercasing with Locale.ROOT makes the match case-insensitive, so "debug" gives DEBUG
        // whatever the device locale is.
        switch ( logLevelAsString.toUpperCase(Locale.ROOT) ) {
            case "DEBUG":
                eLogLevel = DEBUG;
                break;
            case "LOG":
                eLogLevel = LOG;
                break;
            case "INFO":
                eLogLevel = INFO;
                break;
            case "WARNING":
                eLogLevel = WARNING;
                break;
            case "ERROR":
                eLogLevel = ERROR;
                break;
            case "OFF":
                eLogLevel = OFF;
                break;
            default:
                eLogLevel = WARNING;
                break;
        }
        return eLogLevel;
    }
}
