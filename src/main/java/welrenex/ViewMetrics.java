package welrenex;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * Holds the display density and rectangles describing an ad view's placement.
 */
public class ViewMetrics {
    private final Context context;
    private final float density;
    private final Rect screenRect;
    private final Rect windowRect;

    private final Rect adRect;
    private final Rect clipRect;
    private final Rect parentRect;
    private final Rect rootRect;
    private final Rect visibleRect;

    private final Rect globalRect;

    public ViewMetrics(Context context, float density) {
        // Keeps the application context, so this object does not hold on to an Activity.
        this.context = context.getApplicationContext();
        this.density = density;
        this.screenRect = new Rect();
        this.windowRect = new Rect();
        this.adRect = new Rect();
        this.clipRect = new Rect();
        this.parentRect = new Rect();
        this.rootRect = new Rect();
        this.visibleRect = new Rect();
        this.globalRect = new Rect();
    }

    private static float getDensity(Context context) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float density = metrics.density;
        return density;
    }

    public static float dpToPx(float dp, Context context) {
        // dp times the display density, e.g. 10dp at density 1.5 gives 15.0px.
        final float resolvedPx = dp * getDensity(context);
        return resolvedPx;
    }

    public static int dpToPixels(float dp, Context context) {
        // Adding 0.5 before truncating rounds to nearest for non-negative values: 10dp at density
        // 1.25 is 12.5, which becomes 13.
        int pixels = (int)(dpToPx(dp, context) + 0.5f);
        return pixels;
    }

    /**
     * Returns the held Rect itself, so a caller that mutates it changes this object's state.
     */
    public Rect getAdRect() {
        return this.adRect;
    }

    public Rect getVisibleRect() {
        return this.visibleRect;
    }

    /**
     * Fills the rects from the ad's layout as it is laid out, in the layout's own coordinates
     * (where the ad's view is placed): the ad rect is all of it, the most room the ad may take; the
     * visible rect is the part of it on screen.
     */
    public void setAdView(View adView) {
        this.adRect.set(0, 0, adView.getWidth(), adView.getHeight());
        adView.getLocalVisibleRect(this.visibleRect);
    }


}
