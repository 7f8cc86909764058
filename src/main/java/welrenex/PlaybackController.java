/*
 * Reads position, duration and completion from the video view when one is given, and from the
 * media player otherwise. passed counts how many EVENTS have had their trackers pinged and only
 * ever grows, so each event fires at most once per controller. The player's completion is caught
 * by a listener set in the constructor.
 */
package welrenex;

import android.content.Context;
import android.media.MediaPlayer;

import java.util.List;
import java.util.concurrent.Executor;

/**
 * Follows the playback of a VAST ad, in its video view or (without a view) its media player: each
 * tick() pings, on the executor, the trackers of the events playback has passed since the last one
 * (start, the quartiles, complete), each once.
 */
public class PlaybackController {

    private static final String[] EVENTS = { "start", "firstQuartile", "midpoint", "thirdQuartile", "complete" };

    private final AdVideoView video;
    private final MediaPlayer player;
    private final VastConfig config;
    private final Executor executor;
    /**
     * Volatile, so tick sees the flag whichever thread runs the completion listener.
     */
    private volatile boolean playerCompleted;
    private int passed;

    public PlaybackController(AdVideoView video, MediaPlayer player, VastConfig config, Context context,
            Executor executor) {
        this.video = video;
        this.player = player;
        this.config = config;
        this.executor = executor;
        if (player != null) {
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    playerCompleted = true;
                }
            });
        }
    }

    /**
     * On the main thread, as playback goes on.
     */
    public void tick() {
        int position = video != null ? video.getCurrentPosition() : player.getCurrentPosition();
        int duration = video != null ? video.getDuration() : player.getDuration();
        // With duration 100000 and position 50000, the result is 50000*4/100000 = 2, so reached is
        // 3: start, firstQuartile and midpoint. The min caps reached at 4, so complete fires only
        // on completion, and an unknown or zero duration allows start only. The 4L keeps the
        // product from overflowing an int.
        int reached = isCompleted() ? EVENTS.length : duration > 0 ? 1 + Math.min(3, (int) (position * 4L / duration)) : 1;
        // A single tick catches up on every event passed since the last one, in order.
        for (; passed < reached; passed++) {
            fireUrls(config.getTrackingUrls(EVENTS[passed]), executor);
        }
    }

    /**
     * True once the video or audio has played to its end.
     */
    public boolean isCompleted() {
        return video != null ? video.isCompleted() : playerCompleted;
    }

    /**
     * Pings each URL on the executor; failures are logged.
     */
    public static void fireUrls(List<String> urls, Executor executor) {
        for (String url : urls) {
            // Each URL gets its own task, and this method does not wait for any of them.
            executor.execute(new PingTask(url));
        }
    }
}
