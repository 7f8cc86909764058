// Stand-in for a com.tapjoy placement: its content request, readiness and show (see Tapjoy).
package com.tapjoy;

public class TJPlacement {

    private final String name;
    private final TJPlacementListener listener;
    private TJPlacementVideoListener videoListener;
    private volatile boolean contentReady;

    TJPlacement(String name, TJPlacementListener listener) {
        this.name = name;
        this.listener = listener;
    }

    public void requestContent() {
        Tapjoy.onMainThread(new Runnable() {
            @Override
            public void run() {
                if (!Tapjoy.PLACEMENTS.containsKey(name)) {
                    listener.onRequestFailure(TJPlacement.this, new TJError());
                    return;
                }
                listener.onRequestSuccess(TJPlacement.this);
                contentReady = true;
                listener.onContentReady(TJPlacement.this);
            }
        });
    }

    public boolean isContentReady() {
        return contentReady;
    }

    /**
     * Here this is the same flag as isContentReady, whereas in the Tapjoy SDK content can be
     * available after the request but not yet ready to show.
     */
    public boolean isContentAvailable() {
        return contentReady;
    }

    /** Shows ready content once: its video plays to the end and earns its currency, then it is dismissed. */
    public void showContent() {
        Tapjoy.onMainThread(new Runnable() {
            @Override
            public void run() {
                if (!contentReady) {
                    return;
                }
                contentReady = false;
                Tapjoy.SHOWN.add(name);
                listener.onContentShow(TJPlacement.this);
                int reward = Tapjoy.PLACEMENTS.get(name);
                if (reward > 0) {
                    if (videoListener != null) {
                        videoListener.onVideoStart(TJPlacement.this);
                        videoListener.onVideoComplete(TJPlacement.this);
                    }
                    Tapjoy.earn(reward);
                }
                listener.onContentDismiss(TJPlacement.this);
            }
        });
    }

    public void setVideoListener(TJPlacementVideoListener videoListener) {
        this.videoListener = videoListener;
    }
}
