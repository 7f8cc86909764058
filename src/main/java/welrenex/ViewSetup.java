/*
 * Makes an ad's view focusable in touch mode and gives it the focus.
 */
package welrenex;

import android.view.View;

import java.util.Map;

/**
 * Readies an ad's view once the ad is shown: it takes the focus, so the ad gets the user's touches
 * and keys.
 */
public final class ViewSetup {

    private ViewSetup() {
    }

    /**
     * A null view is skipped. Without the touch-mode flag, requestFocus can fail while the device
     * is in touch mode.
     */
    public static void apply(View view, Map<String, String> properties) {
        if (view != null) {
            view.setFocusableInTouchMode(true);
            view.requestFocus();
        }
    }
}
