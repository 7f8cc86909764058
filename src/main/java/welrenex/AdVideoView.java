/*
 * A VideoView that records when its video has played through, by wrapping whatever completion
 * listener is installed, and adds a stop shortcut.
 */
package welrenex;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.VideoView;

/**
 * The video view of the SDK's players: a VideoView that can be stopped and that tells whether its
 * video has played to the end.
 */
public class AdVideoView extends VideoView {

    /**
     * Nothing in this class clears it, so once set it stays true for the view's life.
     */
    private volatile boolean completed;

    public AdVideoView(Context context) {
        super(context);
    }

    /**
     * Stops playback and lets go of the video.
     */
    public void stop() {
        stopPlayback();
    }

    /**
     * True once the video has played to its end.
     */
    public boolean isCompleted() {
        return completed;
    }

    @Override
    public void setOnCompletionListener(final MediaPlayer.OnCompletionListener listener) {
        super.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                // Set before the caller's listener runs, so that listener already sees
                // isCompleted() as true; with a null listener the flag is still recorded.
                completed = true;
                if (listener != null) {
                    listener.onCompletion(player);
                }
            }
        });
    }
}
