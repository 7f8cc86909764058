/*
 * Creates the player's view tree in code: a black RelativeLayout holding the centered AdVideoView,
 * a translucent bottom bar of image buttons with a progress bar and time text, a volume bar above
 * that bar, and a close button at the top right. Each view gets its ViewIds id so that
 * VideoControls and other code can find it later. build() returns at once. Each button's image is
 * fetched on the executor and set later through a main-thread handler, so a button stays empty
 * until its image arrives.
 */
package welrenex;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the layout of a video player: the video view, a bar of controls (replay, play/pause,
 * forward, mute, the progress bar and the time) with the volume bar above it, and a close button.
 * The buttons' demo images are read on the executor and set on the main thread.
 */
public class VideoLayoutBuilder {

    private static final Logger logger = LoggerFactory.getLogger(VideoLayoutBuilder.class);

    private final DemoImages images;
    private final Context context;
    private final int width;
    private final ExecutorService executor;

    /**
     * @param width the video view's width in pixels, or 0 for the layout's width
     */
    public VideoLayoutBuilder(AdContext adContext, Context context, int width, ExecutorService executor) {
        this.images = new DemoImages(adContext);
        this.context = context;
        this.width = width;
        this.executor = executor;
    }

    public View build() {
        RelativeLayout root = new RelativeLayout(context);
        root.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        root.setBackgroundColor(Color.BLACK);

        AdVideoView video = new AdVideoView(context);
        video.setId(ViewIds.videoView);
        // A width of 0 or less falls back to MATCH_PARENT. With a positive width, CENTER_IN_PARENT
        // leaves equal black margins on both sides.
        RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(
                width > 0 ? width : LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        videoParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        root.addView(video, videoParams);

        LinearLayout controls = new LinearLayout(context);
        controls.setId(ViewIds.controlsLayout);
        controls.setOrientation(LinearLayout.HORIZONTAL);
        // Alpha 0x80 makes this bar half-transparent black over the video.
        controls.setBackgroundColor(0x80000000);
        controls.addView(button(ViewIds.replayButton, images.rewindDemo));
        controls.addView(button(ViewIds.playPauseButton, images.pauseDemo));
        controls.addView(button(ViewIds.forwardButton, images.forwardDemo));
        controls.addView(button(ViewIds.muteButton, images.soundDemo));
        SeekBar progress = new SeekBar(context);
        progress.setId(ViewIds.progressBar);
        // A max of 100 matches the percentage that VideoControls.update() writes.
        progress.setMax(100);
        // Zero width with weight 1 gives the progress bar all the width that the buttons and the
        // time text leave.
        controls.addView(progress, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        TextView time = new TextView(context);
        time.setId(ViewIds.timeText);
        time.setTextColor(Color.WHITE);
        // Same minutes:seconds form that update() writes, shown until the first update.
        time.setText("0:00");
        controls.addView(time);
        RelativeLayout.LayoutParams controlsParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        controlsParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        root.addView(controls, controlsParams);

        SeekBar volume = new SeekBar(context);
        volume.setId(ViewIds.volumeBar);
        RelativeLayout.LayoutParams volumeParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        // The ABOVE rule finds the controls bar by id, so that bar must keep its controlsLayout
        // id.
        volumeParams.addRule(RelativeLayout.ABOVE, ViewIds.controlsLayout);
        root.addView(volume, volumeParams);

        RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        root.addView(button(ViewIds.closeButton, images.close), closeParams);
        return root;
    }

    /**
     * Returns the button at once with no image. The image supplier runs on the executor, and only
     * a successful load reaches the main thread, where setImageDrawable is called. A LoadException
     * is logged and leaves the button without an image.
     */
    private ImageButton button(int id, final ValueSupplier<Image> image) {
        final ImageButton button = new ImageButton(context);
        button.setId(id);
        button.setBackgroundColor(Color.TRANSPARENT);
        // Targets the main looper so the image is set on the UI thread, whatever thread the
        // executor uses.
        final Handler handler = new MainHandler(Looper.getMainLooper());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Image loaded = image.get();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            button.setImageDrawable(loaded.getBitmap());
                        }
                    });
                } catch (LoadException e) {
                    logger.error("couldn't load a button's image", e);
                }
            }
        });
        return button;
    }
}
