// Stand-in for the mobile ads SDK's native-ad video controller (com.google.android.gms.ads): tells whether the ad has a video and its aspect ratio; no video plays.
package com.google.android.gms.ads;

public class VideoController {

    private final boolean videoContent;
    private final float aspectRatio;
    private VideoLifecycleCallbacks callbacks;

    public VideoController(boolean videoContent, float aspectRatio) {
        this.videoContent = videoContent;
        this.aspectRatio = aspectRatio;
    }

    public boolean hasVideoContent() {
        return videoContent;
    }

    public float getAspectRatio() {
        return aspectRatio;
    }

    /**
     * The callbacks are kept but never called, as no video plays here.
     */
    public void setVideoLifecycleCallbacks(VideoLifecycleCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public abstract static class VideoLifecycleCallbacks {

        public void onVideoEnd() {
        }
    }
}
