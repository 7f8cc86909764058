/*
 * Acts as the script bridge for an ad page and drives an optional video shown in front of it.
 * loadVideo downloads the video off the bridge thread, then on the main thread builds a
 * VideoPlayer in videoContainer, puts that in rootLayout and hands rootLayout to the listener as
 * the loaded ad; when the player finishes, rootLayout swaps the video for adContainer.
 * noVideoFound presents adContainer directly instead. startVideo and replayVideo act on the
 * videoPlayer field that loadVideo sets, and view changes are posted to the main looper because
 * bridge methods are called on a WebView background thread.
 */
package com.welrenex.imd;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.widget.RelativeLayout;

import welrenex.AdContext;
import welrenex.AdEventCallback;
import welrenex.AdEventListener;
import welrenex.AdException;
import welrenex.AdPresenter;
import welrenex.MainHandler;
import welrenex.Mapper;
import welrenex.PriorityRunner;
import welrenex.ProgressOverlay;
import welrenex.SafeExecutor;
import welrenex.SerialExecutor;
import welrenex.SolicitListener;
import welrenex.VideoPlayer;
import welrenex.WebViewAd;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MraidInterface {
    private final Context context;
    private final AdContext adContext;
    private final AdEventListener clickListener;
    private final RelativeLayout videoContainer;
    private final RelativeLayout adContainer;
    private final RelativeLayout rootLayout;
    private final SolicitListener listener;
    private final Map<String, String> properties;
    private VideoPlayer videoPlayer;
    private final ExecutorService executorService;
    private final Executor executor;
    private final Mapper<Void, VideoPlayer> videoCallback;

    private static final Logger logger = LoggerFactory.getLogger(MraidInterface.class);

    public MraidInterface(final Context context, final AdContext adContext, final SolicitListener listener, final Map<String, String> properties, final AdEventListener clickListener, final Mapper<Void, VideoPlayer> videoCallback, final RelativeLayout adContainer, ExecutorService executorService) {
        this.adContext = adContext;
        this.executorService = executorService;
        // loadVideo's download work goes through this executor built over executorService; the
        // unwrapped executorService is kept separately because VideoPlayer receives it.
        this.executor = new SerialExecutor(new SafeExecutor(executorService));
        this.context = context;
        this.listener = listener;
        this.properties = properties;
        this.clickListener = clickListener;
        this.videoCallback = videoCallback;

        // Both layouts are created and owned here; rootLayout is what the listener gets as the ad
        // view in loadVideo and holds either videoContainer or adContainer.
        rootLayout = new RelativeLayout(context);
        videoContainer = new RelativeLayout(context);
        this.adContainer = adContainer;
    }

    @JavascriptInterface
    public void startVideo() {
        logger.debug("starting video");
        new MainHandler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                try {
                    // If loadVideo has not finished yet, or its download failed and cleared the
                    // field, startVideo does nothing.
                    if (videoPlayer != null) {
                        videoPlayer.startPlayback();
                        listener.onPause();
                    }
                } catch (Throwable e) {
                    logger.error("ERROR:", e);
                }
            }
        });
    }

    @JavascriptInterface
    public void close() {
        logger.debug("close called");
        // Both close and hide only forward to listener.onStart.
        listener.onStart();

    }

    @JavascriptInterface
    public void hide() {
        logger.debug("hide called");
        listener.onStart();
    }

    @JavascriptInterface
    public void replayVideo() {
        logger.debug("replaying video");

        new MainHandler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                try {
                    // Puts the video back in place of adContainer, which the completion callback
                    // in loadVideo swapped in; with no player yet, the NullPointerException is
                    // caught and logged below.
                    rootLayout.removeAllViews();
                    rootLayout.addView(videoContainer);

                    videoPlayer.setVisible(true);
                    // Pausing before starting restarts playback from the player's paused state.
                    videoPlayer.pausePlayback();
                    videoPlayer.startPlayback();
                } catch (Throwable e) {
                    logger.error("ERROR:", e);
                }
            }
        });
    }

    @JavascriptInterface
    public void noVideoFound() {
        logger.debug("no video found, calling regular oncomplete");

        new MainHandler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                try {
                    // Without a video, adContainer itself is the presented view rather than
                    // rootLayout.
                    listener.onAdLoaded(new AdPresenter(adContext, adContainer), new AdEventCallback() {
                        public void onShown() {
                            WebViewAd.fillParent(adContainer);
                            // The child count check keeps getChildAt(0) from returning null when
                            // the page view has been removed.
                            if (adContainer.getChildCount() > 0) {
                                WebViewAd.fillParent(adContainer.getChildAt(0));
                            }
                        }

                        @Override
                        public void onDismissed() {
                            if (adContainer.getChildCount() > 0) {
                                adContainer.removeAllViews();
                            }
                        }
                    });
                } catch (Throwable e) {
                    logger.error("ERROR:", e);
                }
            }
        });
    }

    @JavascriptInterface
    public void loadVideo(final String url, final String clickUrl) {
        logger.debug("loading video: " + url + " with clickUrl=" + clickUrl);
        executor.execute(new Runnable() {
            public void run() {
                try {
                    final File videoFolder;

                    // hasPermission only reads the manifest's declared permissions, not a runtime
                    // grant, so external storage is used only when the permission is declared and
                    // the SDK is below M; otherwise the app cache directory is used.
                    if (hasPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE") && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        videoFolder = new File(Environment.getExternalStorageDirectory().getPath() + "/postitial/ads/mopub");
                    } else {
                        videoFolder = new File(context.getCacheDir().getPath() + "/postitial/ads/mopub");
                    }

                    // The mkdirs result is ignored; if the folder cannot be made, the
                    // FileOutputStream below throws FileNotFoundException and the first catch
                    // clause reports it.
                    videoFolder.mkdirs();

                    final File videoFile = new File(videoFolder, context.getPackageName() + "-video-cache-file" + (url.toLowerCase().endsWith(".mp4") ? ".mp4" : ""));

                    // The UI setup is posted only after download returns, and an exception thrown
                    // here skips it and lands in the catch clauses.
                    PriorityRunner.download(new FileOutputStream(videoFile), url);

                    final Handler handler = new MainHandler(Looper.getMainLooper());

                    handler.post(new Runnable() {
                        public void run() {
                            videoContainer.setBackgroundColor(Color.BLACK);
                            videoPlayer = new VideoPlayer(context, adContext, Uri.fromFile(videoFile), new Mapper<Void, Void>() {
                                @Override
                                public Void apply(Void input) {
                                    // This callback reports onComplete(true) to the listener.
                                    listener.onComplete(true);
                                    return null;
                                }
                            }, videoContainer, handler, executorService, null, new Mapper<Void, VideoPlayer>() {
                                public Void apply(VideoPlayer videoPlayer) {
                                    return null;
                                }
                            }, new Mapper<Void, VideoPlayer>() {
                                public Void apply(VideoPlayer videoPlayer) {
                                    // This callback pauses the player, shows adContainer in
                                    // rootLayout in place of the video, reports onComplete(false)
                                    // and passes the player to videoCallback.
                                    videoPlayer.pausePlayback();

                                    rootLayout.removeAllViews();
                                    rootLayout.addView(adContainer);

                                    listener.onComplete(false);
                                    videoCallback.apply(videoPlayer);
                                    return null;
                                }
                            }, new Mapper<Void, Void>() {
                                public Void apply(Void input) {
                                    // This callback reports an AdException to the listener.
                                    logger.error("ERROR IN VIDEO");
                                    listener.onError(new AdException("ERROR IN VIDEO"));
                                    return null;
                                }
                            }, 0, false);
                            videoPlayer.setOnTouchCallback(new Mapper<Void, Void> () {
                        		public Void apply(Void input) {
                        			try {
                        				// Touches do nothing when clickUrl is null or empty;
                        				// otherwise the listener gets onComplete(false) and
                        				// clickListener gets onShown before the browser intent is
                        				// built.
                        				if (clickUrl != null && !clickUrl.equals("")) {
                                            listener.onComplete(false);
                        					logger.debug("Video clicked");
                        					clickListener.onShown();
                        					if (videoPlayer.getVideoView().isPlaying()) {
                        						videoPlayer.getVideoView().pause();
                        					}
                        					// A black panel and the progress view are stacked over
                        					// the paused video while the intent is pending.
                        					ProgressOverlay overlay = new ProgressOverlay(context);
                        					RelativeLayout progressView = (RelativeLayout)overlay.createView();
                        					RelativeLayout backPanel = new RelativeLayout(context);
                        					backPanel.setBackgroundColor(Color.BLACK);
                        					videoContainer.addView(backPanel);
                        					videoContainer.addView(progressView);
                        					final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl));
                        					// Starting an activity from a non-Activity context
                        					// requires FLAG_ACTIVITY_NEW_TASK; the other two flags
                        					// keep the opened screen out of recents and the back
                        					// stack.
                        					if (context instanceof Activity == false) {
                        				        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        				        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        				        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        				    }
                        					MainHandler mainHandler = new MainHandler();
                        					// The intent is started 100 ms later through a
                        					// MainHandler built without a looper argument.
                        					mainHandler.postDelayed(new Runnable() {
                                            	@Override
                                            	public void run() {
                                            		context.startActivity(intent);
                                            	}
                        					}, 100);
                        				}
                    				} catch (Throwable t) {
                    					logger.error("ERROR", t);
                    				}
                                    return null;
                                }
                            });
                            // The player is left muted and paused; playback begins only when the
                            // page calls startVideo.
                            videoPlayer.muteVolume();
                            videoPlayer.pausePlayback();

                            rootLayout.addView(videoContainer);

                            // onDismissed mutes and pauses the player and empties adContainer, so
                            // the page view is dropped when the ad closes.
                            listener.onAdLoaded(new AdPresenter(adContext, rootLayout), new AdEventCallback() {
                                @Override
                                public void onShown() {
                                    WebViewAd.fillParent(adContainer);
                                    if (adContainer.getChildCount() > 0) {
                                        WebViewAd.fillParent(adContainer.getChildAt(0));
                                    }
                                }

                                @Override
                                public void onDismissed() {
                                    if (videoPlayer != null) {
                                        videoPlayer.muteVolume();
                                        videoPlayer.pausePlayback();
                                    }
                                    if (adContainer.getChildCount() > 0) {
                                        adContainer.removeAllViews();
                                    }
                                }
                            });
                        }
                    });
                } catch (FileNotFoundException e) {
                    // FileNotFoundException, MalformedURLException and SocketException are
                    // subclasses of IOException and must be caught before it; each of these
                    // clauses reports a labelled AdException and clears videoPlayer, while the
                    // final Throwable clause reports without clearing it.
                    logger.error("ERROR:", e);
                    listener.onError(new AdException("FILE NOT FOUND", e));
                    videoPlayer = null;
                } catch (MalformedURLException e) {
                    logger.error("ERROR:", e);
                    listener.onError(new AdException("MalformedURLException", e));
                    videoPlayer = null;
                } catch (SocketException e) {
                    logger.error("ERROR:", e);
                    listener.onError(new AdException("SocketException", e));
                    videoPlayer = null;
                } catch (IOException e) {
                    logger.error("ERROR:", e);
                    listener.onError(new AdException("IOException", e));
                    videoPlayer = null;
                } catch (Throwable e) {
                    logger.error("ERROR:", e);
                    listener.onError(new AdException("ERROR", e));
                }
            }

        });
    }

    /**
     * Returns true only when the permission string is declared in the app's manifest; a null list
     * or any exception from PackageManager yields false.
     */
    public boolean hasPermission(Context context, String permission) {
        logger.debug("hasPermission called");
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
	            for (String p : info.requestedPermissions) {
	                if (p.equals(permission)) {
	                    return true;
	                }
	            }
            }
        } catch (Throwable e) {
        	logger.error("ERROR", e);
        }
        return false;
    }
}
