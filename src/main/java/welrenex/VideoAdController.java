/*
 * Plays a cached video ad inside a RelativeLayout and reports progress to a SolicitListener. The
 * constructor parses the properties into an AdConfig and tracking URLs and rejects a missing video
 * URL. load hands the listener a presenter over an empty container at once, then caches the video
 * on a worker executor, builds the player on the main looper and submits the playback task to
 * taskRunner, which start starts. That task hides the close button until enough video has played,
 * waits up to 30 seconds for playback, and once the controls are ready may swap the video for a
 * tappable image.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoAdController extends AbstractAdProperties {
    static final Logger LOG = LoggerFactory.getLogger(VideoAdController.class);
    /**
     * Set by the first tap on the video, so later taps neither ping the click URLs nor open the
     * click URL again; nothing resets it, and the image tap path does not read it.
     */
    boolean clickHandled = false;
    final Context context;
    TrackingUrls trackingInfo;
    AdVideoView videoView;
    VideoControls videoController;
    String videoUrl;
    /**
     * Assigned on the worker thread in load; deleted on dismissal and in finalize.
     */
    File videoFile;
    final AdConfig adConfig;
    final ExecutorService executor;
    /**
     * The constructor stores the same executor here and in executor, so both fields refer to one
     * pool.
     */
    final ExecutorService mainExecutor;
    /**
     * Created in load and null until then; the callbacks below add to it, search it and clear it.
     */
    RelativeLayout container;
    final TaskRunner taskRunner;
    private final AdEventListener clickListener;
    final AdContext adContext;
    /**
     * Wraps the shared executor in SafeExecutor and then SerialExecutor; load runs the video
     * caching on it.
     */
    private final Executor workerExecutor;

    /**
     * Throws AdException when AdConfigParser returns null or the config's video URL is null or
     * only whitespace, so a constructed controller always has a non-blank videoUrl. Tracking URLs
     * are read before these checks.
     */
    public VideoAdController(Context context, AdContext adContext,
                             Map<String, String> properties, AdEventListener clickListener, ExecutorService executor) throws AdException {
        super(properties);
        taskRunner = new TaskRunner(executor);
        this.adContext = adContext;
        this.executor = executor;
        workerExecutor = new SerialExecutor(new SafeExecutor(executor));
        this.mainExecutor = executor;
        this.context = context;
        this.clickListener = clickListener;
        this.trackingInfo = new TrackingUrls(properties);
        this.adConfig = AdConfigParser.parse(properties);
        if (adConfig == null) {
            LOG.debug("Couldn't extract configuration");
            throw new AdException(
                    "ERROR parsing video ad");
        }
        String url = adConfig.getVideoUrl();
        if (url == null || url.trim().isEmpty()) {
            LOG.debug("custom video url was null");
            throw new AdException("Failed to get ad URL");
        }
        LOG.debug("extracted URL" + url);
        videoUrl = url;

    }

    /**
     * Removes the cached video when the controller is collected, which also covers a controller
     * whose onDismissed never ran.
     */
    @Override
    protected void finalize() throws Throwable {
        VideoCache.deleteRecursive(videoFile);
        super.finalize();
    }

    /**
     * onAdLoaded is called synchronously with an empty container, before any video is fetched; the
     * player and image views are added to that container later, on the main looper. A fetch
     * failure is reported through listener.onError after onAdLoaded has already fired.
     */
    @Override
    public void load(final SolicitListener listener) {
        container = new RelativeLayout(context);
        listener.onAdLoaded(new AdPresenter(adContext, container), new AdEventCallback() {

            @Override
            public void onShown() {
                WebViewAd.fillParent(container);
            }

            @Override
            public void onDismissed() {
                // Looks the video up by id at dismissal time; if the image has replaced it, the
                // lookup returns null and nothing is paused.
                AdVideoView currentView = container.findViewById(ViewIds.videoView);
                if (currentView != null) {
                    currentView.pause();
                }
                VideoCache.deleteRecursive(videoFile);
            }
        });
        workerExecutor.execute(new Runnable() {

            @Override
            public void run() {
                try {


                    // MAX_VIDS comes from a copy of the properties and defaults to 5; the parsed
                    // count is passed to the cache along with the video URL.
                    String maxVidsValue = VideoAdController.this.copyProperties()
                            .get("MAX_VIDS");
                    if (maxVidsValue == null) {
                        maxVidsValue = "5";
                    }

                    int maxVids = Integer.valueOf(maxVidsValue);
                    // I/O failures here, including a missing file or a malformed URL, land in the
                    // catch clauses below and become listener errors.
                    videoFile = VideoCache.createCacheFile(context, videoUrl, maxVids);

                    // Everything that touches views runs in this runnable on the main looper; the
                    // same handler drives the start-up polling below.
                    Handler handler = new MainHandler(Looper.getMainLooper());
                    final String clickUrl = adConfig.getClickUrl();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            // Centered wrap-content params, reused below when the image holder
                            // replaces the video.
                            final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

                            RelativeLayout parent = new RelativeLayout(context);
                            parent.setLayoutParams(layoutParams);
                            // The player receives container, handler and mainExecutor; its
                            // completion mapper does nothing.
                            final VideoPlayer videoPlayer = new VideoPlayer(context, adContext, Uri.fromFile(videoFile), new Mapper<Void, Void>() {
                                @Override
                                public Void apply(Void aVoid) {
                                    return null;
                                }
                            }, container, handler, mainExecutor, null, 0, false);
                            // Only the first tap with a click URL acts: it pings the click
                            // tracking URLs, pauses playback, covers the container with a black
                            // layer and a progress overlay, then opens the URL. A null click URL
                            // makes every tap a no-op.
                            videoPlayer.setOnTouchCallback(new Mapper<Void, Void>() {

                                @Override
                                public Void apply(Void input) {
                                    if (clickUrl != null) {
                                        LOG.debug("Video clicked");
                                        if (!clickHandled) {
                                            clickHandled = true;

                                            LOG.debug("Video click HANDLED");


                                            UrlPinger.track(new NetworkChecker(context),
                                                    trackingInfo.getClickUrls());
                                            if (videoPlayer.getVideoView().isPlaying()) {
                                                videoPlayer.getVideoView().pause();
                                            }
                                            ProgressOverlay overlay = new ProgressOverlay(context);
                                            RelativeLayout progressView = (RelativeLayout) overlay.createView();
                                            RelativeLayout blackLayer = new RelativeLayout(context);
                                            blackLayer.setBackgroundColor(Color.BLACK);
                                            container.addView(blackLayer);
                                            container.addView(progressView);
                                            final Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl));
                                            // Starting an activity from a context that is not an
                                            // Activity requires FLAG_ACTIVITY_NEW_TASK; the other
                                            // two flags keep the opened activity out of recents
                                            // and the back history.
                                            if (!(context instanceof Activity)) {
                                                sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                sendIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                                sendIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                            }
                                            // startActivity runs 100 ms later on the looper of the
                                            // thread that handled the tap.
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    context.startActivity(sendIntent);
                                                }
                                            }, 100);
                                        }

                                    }

                                    return null;
                                }
                            });

                            // Read from container by id after the player is built; the polling
                            // loop, the close-button loop and videoController all use this view.
                            videoView = container.findViewById(ViewIds.videoView);
                            videoController = new VideoControls(videoView, adConfig, context, executor);
                            // Queued on taskRunner, which start() starts. Inside,
                            // scheduleCloseButton runs first, hiding the controls created just
                            // above and pinging impressions; muted playback follows, then the
                            // stopwatch that times the start-up wait.
                            taskRunner.submit(new Runnable() {
                                @Override
                                public void run() {

                                    scheduleCloseButton();
                                    LOG.debug("player.mute and player.start");
                                    videoPlayer.muteVolume();
                                    videoPlayer.startPlayback();
                                    final StopWatch watch = new StopWatch();
                                    watch.start();


                                    // Polls playback in phases. Until playback is first seen, it
                                    // rechecks every 100 ms for up to 30 s, then reports failed to
                                    // start and stops; an elapsed time of exactly 30 000 ms
                                    // matches neither test and falls to the last branch. Once
                                    // started, it updates the controls every 100 ms while the
                                    // video plays and they are not ready, and when they are ready
                                    // it schedules the image swap after 500 ms. If the video stops
                                    // before the controls are ready, nothing is reposted and
                                    // polling ends.
                                    final Runnable check = new Runnable() {

                                        // Latches true on the first check that sees playback, so a
                                        // later pause does not send the loop back into the
                                        // start-up wait.
                                        boolean started;

                                        @Override
                                        public void run() {
                                            if (videoView.isPlaying()) {
                                                started = true;
                                            }
                                            if (!started && !videoView.isPlaying() && watch.getElapsedTime() < 30*1000) {
                                                handler.postDelayed(this, 100);
                                            } else if (!started && watch.getElapsedTime() > 30*1000) {
                                                listener.onError(new AdException("failed to start"));
                                                return;
                                            } else {
                                                videoController.update();
                                                if (!videoController.isReady() && videoView.isPlaying()) {
                                                    videoController.handler.postDelayed(
                                                            this, 100);
                                                } else if (videoController.isReady()) {
                                                    handler.postDelayed(new Runnable() {

                                                        @Override
                                                        public void run() {
                                                            // The image swap happens only for a non-blank image
                                                            // URL; otherwise the video stays in place.
                                                            String vidImgURL = adConfig.getImageUrl();
                                                            if (vidImgURL != null
                                                                    && !vidImgURL.trim().isEmpty()) {
                                                                LOG.debug("vidImgURL = " + vidImgURL);


                                                                WebView view = new WebView(context);
                                                                // The URL is HTML-escaped before it is placed in the
                                                                // src attribute.
                                                                String html = "<html><head><style type='text/css'>body{margin:auto auto;text-align:center;} img{width:100%25;} </style></head><body><img src='" + TextUtils.htmlEncode(vidImgURL) + "'/></body></html>";
                                                                view.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
                                                                // A plain WebViewClient keeps any navigation inside
                                                                // this WebView instead of handing it to another app.
                                                                view.setWebViewClient(new WebViewClient());
                                                                view.setBackgroundColor(Color.BLACK);
                                                                LOG.debug("vidImgURL = " + vidImgURL);
                                                                view.setOnTouchListener(new View.OnTouchListener() {
                                                                    @Override
                                                                    public boolean onTouch(View v, MotionEvent event) {
                                                                        // Only ACTION_UP opens the click URL, when there is
                                                                        // one, and consumes the event. Unlike the video tap,
                                                                        // this path has no once-only guard and pings no click
                                                                        // URLs, so every tap opens the URL again.
                                                                        if (event.getAction() == MotionEvent.ACTION_UP && clickUrl != null) {
                                                                            LOG.debug("derpderp clicked vid");
                                                                            ProgressOverlay overlay = new ProgressOverlay(context);


                                                                            RelativeLayout progressView = (RelativeLayout) overlay.createView();
                                                                            RelativeLayout blackLayer = new RelativeLayout(context);
                                                                            blackLayer.setBackgroundColor(Color.BLACK);
                                                                            container.addView(blackLayer);

                                                                            container.addView(progressView);

                                                                            final Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(adConfig.getClickUrl()));
                                                                            if (!(context instanceof Activity)) {
                                                                                sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                                                sendIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                                                                sendIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                                                            }
                                                                            new Handler().postDelayed(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    context.startActivity(sendIntent);
                                                                                }
                                                                            }, 100);
                                                                            return true;
                                                                        }
                                                                        // Other actions return false, so the WebView still
                                                                        // handles them itself.
                                                                        return false;
                                                                    }
                                                                });

                                                                RelativeLayout.LayoutParams imageParams;
                                                                imageParams = new RelativeLayout.LayoutParams(
                                                                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                                                                        RelativeLayout.LayoutParams.WRAP_CONTENT
                                                                );
                                                                imageParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                                                                // Clearing container drops the player's views, which
                                                                // is why onDismissed then finds no video to pause;
                                                                // the holder created earlier then takes the image
                                                                // view, centered.
                                                                container.removeAllViews();
                                                                parent.addView(view, imageParams);
                                                                container.addView(parent);

                                                                // Reapplies the centered params to the holder now
                                                                // that container is its parent.
                                                                container.updateViewLayout(parent, layoutParams);
                                                                view.bringToFront();
                                                            }
                                                        }
                                                    }, 500);
                                                }
                                            }
                                        }
                                    };


                                    videoController.handler.post(check);
                                }
                            });

                        }
                    });
                } catch (FileNotFoundException e) {
                    LOG.error("ERROR:", e);
                    listener.onError(new AdException("FILE NOT FOUND", e));
                } catch (MalformedURLException e) {
                    LOG.error("ERROR:", e);
                    listener.onError(new AdException("MalformedURLException", e));
                } catch (IOException e) {
                    LOG.error("ERROR:", e);
                    listener.onError(new AdException("IOException", e));
                }
            }
        });
    }

    /**
     * Hides the controls if they exist and pings the impression URLs on every call. When
     * HIDE_VIDEO_CLOSE is a positive percentage, it also hides the close button one second later
     * and shows it again once that share of the video has played.
     */
    final void scheduleCloseButton() {

        if (videoController != null) {
            videoController.hide();
        }
        UrlPinger.track(new NetworkChecker(context),
                trackingInfo.getImpressionUrls());
        // Hide the close button until the configured share of the video has played.
        try {
            // A missing or non-numeric HIDE_VIDEO_CLOSE makes Double.valueOf throw; the outer
            // catch logs it and the close button is left alone. Zero or a negative value also
            // leaves it alone.
            String hideCloseValue = copyProperties().get("HIDE_VIDEO_CLOSE");
            double percent = Double.valueOf(hideCloseValue);
            if (percent > 0) {
                final double fraction = percent / 100;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The button is looked up from the root view, outside container; if it
                            // is absent, setVisibility throws and the catch below logs it.
                            View button = container.getRootView().findViewById(ViewIds.closeButton);
                            button.setVisibility(View.INVISIBLE);


                            final View finalButton = button;
                            final Handler handler = new Handler();

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Waits in 250 ms steps until videoView is set.
                                        if (videoView == null) {
                                            handler.postDelayed(this, 250);
                                            return;
                                        } else {
                                            double total = (double) videoView.getDuration();
                                            double current = (double) videoView.getCurrentPosition();
                                            double playedFraction = current / total;
                                            // Shows the button once the played share passes the
                                            // fraction or passes 99%, or when the duration is
                                            // negative. Example: HIDE_VIDEO_CLOSE of 25 on a 20
                                            // 000 ms video gives a fraction of 0.25, so the button
                                            // returns after 5 000 ms. A zero duration with a zero
                                            // position gives NaN, which fails every test, so
                                            // polling continues.
                                            if (playedFraction > fraction || playedFraction > .99 || total < 0) {
                                                finalButton.setVisibility(View.VISIBLE);
                                                return;
                                            }
                                            handler.postDelayed(this, 100);
                                        }

                                    } catch (Exception e) {
                                        // Any exception ends the loop without reposting, leaving
                                        // the button invisible.
                                        LOG.error("close button loop failed. ERROR: " + e);
                                    }
                                }
                            });

                        } catch (Exception e) {
                            LOG.error("Close Button Retreive/Hide Failed: ERROR: " + e);
                        }
                    }
                }, 1000);
            }
        } catch (Exception e) {
            LOG.error("Close Button Retreive/Hide Failed: ERROR: " + e);
        }
    }


    /**
     * Starts taskRunner, the runner to which load's main-looper callback submits the playback
     * task.
     */
    @Override
    public void start() {
        taskRunner.start();
    }

}
