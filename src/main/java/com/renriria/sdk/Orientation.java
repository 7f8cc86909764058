/*
 * Maps lowercase orientation names to ActivityInfo screen-orientation codes, with NONE standing
 * for an unspecified orientation.
 */
package com.renriria.sdk;

import android.content.pm.ActivityInfo;

import java.util.Locale;

enum Orientation {
    PORTRAIT("portrait", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT),
    LANDSCAPE("landscape", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE),
    NONE("none", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

    private final String name;
    private final int code;

    Orientation(String name, int code) {
        this.name = name;
        this.code = code;
    }

    /**
     * Matching ignores case through Locale.ROOT, so "Landscape" yields LANDSCAPE, while null,
     * "none" and any unrecognized text give NONE. The result never depends on the constant the
     * method is called on.
     */
    Orientation parse(String orientation) {
        if (orientation == null) {
            return NONE;
        }
        Orientation parsedOrientation;
        switch (orientation.toLowerCase(Locale.ROOT)) {
            case "portrait":
                parsedOrientation = Orientation.PORTRAIT;
                break;
            case "landscape":
                parsedOrientation = Orientation.LANDSCAPE;
                break;
            case "none":
            default:
                parsedOrientation = Orientation.NONE;
        }
        return parsedOrientation;
    }

    public String getName() {
        return name;
    }

    public int getCode() {
        return code;
    }
}
