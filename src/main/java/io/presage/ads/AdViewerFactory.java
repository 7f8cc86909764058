/*
 * Creates an AdViewer, whose constructor is package-private, for callers outside the package.
 */
package io.presage.ads;

import android.content.Context;

public class AdViewerFactory {

    public static AdViewer create(Context context) {
        return new AdViewer(context);
    }
}
