/*
 * Builds a full-screen black overlay holding a centered vertical content area and, when close is
 * enabled, a transparent close button in the top-right corner. The button is added without an
 * image. Its image is fetched on the serial executor, then set on the button by posting to the
 * main looper, so it appears later or, if loading fails, not at all. Each buildOverlay call
 * returns a new view tree and starts its own image fetch.
 */
package welrenex;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OverlayViewBuilder {

    private static final Logger logger = LoggerFactory
            .getLogger(OverlayViewBuilder.class);
    /**
     * Size in dip; it is converted to pixels with the context's resources for both width and
     * height.
     */
    private int closeButtonSize = 70;
    public final Executor executor;

    private final boolean closeEnabled;
    private final Context context;

    /**
     * Close is enabled by default with this constructor.
     */
    public OverlayViewBuilder(Context context, Executor executor) {
        // The given executor is wrapped in a SerialExecutor before it is stored.
        this.executor = new SerialExecutor(executor);
        this.context = context;
        closeEnabled = true;
    }

    public OverlayViewBuilder(Context context, boolean closeEnabled,
            Executor executor) {
        this.executor = new SerialExecutor(executor);
        this.context = context;
        this.closeEnabled = closeEnabled;
    }

    public ViewGroup buildOverlay() {

        // Each call creates a new AdContext backed by a new ten-thread pool; only its close image
        // is read here.
        final DemoImages demoImages = new DemoImages(new AdContext(context.getApplicationContext(),
                new SafeExecutorService(Executors.newFixedThreadPool(10))));

        // Runnables posted here run on the main thread, where Android requires view changes to
        // happen.
        final Handler mainHandler = new MainHandler(Looper.getMainLooper());

        RelativeLayout parent = new RelativeLayout(context);
        parent.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        parent.setBackgroundColor(Color.BLACK);
        // The ViewIds constants let other code find the root, the content area and the close
        // button.
        parent.setId(ViewIds.overlayRoot);
        // The root takes no clicks or focus while the content does, so touches and focus land on
        // the content.
        parent.setClickable(false);
        parent.setFocusable(false);
        parent.setFocusableInTouchMode(false);

        LinearLayout baseContent = new LinearLayout(context);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        baseContent.setId(ViewIds.overlayContent);
        // The content area fills the parent and is centered in it.
        lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        baseContent.setClickable(true);
        baseContent.setFocusable(true);
        baseContent.setFocusableInTouchMode(true);
        baseContent.setOrientation(LinearLayout.VERTICAL);

        parent.addView(baseContent, lp);

        if (closeEnabled) {
            final ImageButton closeButton = new ImageButton(context);
            closeButton.setId(ViewIds.closeButton);
            LayoutParams clp = new RelativeLayout.LayoutParams(
                    DimensionUtils.dipToPixels(context.getResources(), closeButtonSize), DimensionUtils.dipToPixels(
                            context.getResources(), closeButtonSize));
            clp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            clp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            closeButton.setBackgroundColor(Color.TRANSPARENT);
            closeButton.setFocusable(false);
            closeButton.setFocusableInTouchMode(false);

            // Padding of 15 dip on the left and bottom only, so with FIT_XY the image fills the
            // top-right part of the button.
            closeButton.setPadding(DimensionUtils.dipToPixels(context.getResources(), 15), 0, 0,
                    DimensionUtils.dipToPixels(context.getResources(), 15));
            closeButton.setScaleType(ImageView.ScaleType.FIT_XY);

            // The close image is loaded here rather than on the caller's thread, since get may
            // wait for it to load.
            executor.execute(new Runnable() {
                @Override
                public void run() {

                    try {
                        final DrawableSource close = (DrawableSource) demoImages.close.get();
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                closeButton.setImageDrawable(close.getBitmap());
                            }
                        });

                    } catch (LoadException e) {
                        logger.error(
                                "<EmptyOverlayInflator><1>, couldn't load close",
                                e);
                    }

                }
            });
            // Added after the content area, so it draws on top of it.
            parent.addView(closeButton, clp);
        }

        return parent;
    }

}
