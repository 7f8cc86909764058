package com.welrenex.android.nativeads;

/**
 * Tells a native ad which views of the host's layout to fill. Native ads bind nothing yet.
 */
public class WelreNexNativeViewBinder {
}
