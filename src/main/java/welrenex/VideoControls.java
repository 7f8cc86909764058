/*
 * Updates a video ad's progress bar, time text and end-of-playback flag from the AdVideoView, and
 * hides the controls bar by posting to the main thread. All of these views are found by their
 * ViewIds in the video's parent.
 */
package welrenex;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;
import java.util.concurrent.ExecutorService;

/**
 * The controls of a video ad's player: update() shows the playback's progress and time, and notes
 * when the video has played to its end (isReady()); hide() hides the bar of controls. The owner polls
 * through this object's handler, on the main thread.
 */
public class VideoControls {

    /**
     * Posting to it runs work on the main looper, where view changes must happen.
     */
    public final Handler handler = new MainHandler(Looper.getMainLooper());

    private final AdVideoView video;
    /**
     * Volatile so that isReady() on another thread sees the value from the last update().
     */
    private volatile boolean ready;

    /**
     * The video's own controls are in the layout around it; the config, context and executor are
     * not needed for them.
     */
    public VideoControls(AdVideoView video, AdConfig config, Context context, ExecutorService executor) {
        this.video = video;
    }

    public void update() {
        View layout = (View) video.getParent();
        int position = video.getCurrentPosition();
        int duration = video.getDuration();
        SeekBar progress = layout.findViewById(ViewIds.progressBar);
        // The long multiply keeps position * 100 from overflowing: position 30000 of duration
        // 120000 gives 25, and a duration of 0 or less gives 0. The time text shows whole minutes
        // and seconds, so 75000 ms shows 1:15.
        progress.setProgress(duration > 0 ? (int) (position * 100L / duration) : 0);
        ((TextView) layout.findViewById(ViewIds.timeText)).setText(
                String.format(Locale.US, "%d:%02d", position / 60000, position / 1000 % 60));
        ready = video.isCompleted();
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Hides the bar of controls; callable from any thread.
     */
    public void hide() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ((View) video.getParent()).findViewById(ViewIds.controlsLayout).setVisibility(View.GONE);
            }
        });
    }
}
