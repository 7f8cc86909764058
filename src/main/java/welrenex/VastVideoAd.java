/*
 * Loads and shows a VAST video ad on Android. The constructor reads the ad body from the
 * properties, may clean it up, parses it, and keeps either a stream URL or a media and image URL
 * pair, throwing when it finds none. load() gives the listener a presenter over an empty layout,
 * then takes one of two paths: downloadVideo and streamVideo for a stream URL, or prepareMedia,
 * which plays a MediaPlayer behind a tappable image. Both paths submit playback to mediaTask,
 * which start() starts. They poll progress every 100 ms, report an error if nothing plays within
 * 30 s, and show any companion WebView once playback completes.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VastVideoAd extends AbstractAdProperties {
	static final Logger logger = LoggerFactory.getLogger(VastVideoAd.class);
	/**
	 * Set by the first tap a VideoClickHandler handles. The field belongs to the ad, so later taps
	 * on any handler of this ad do nothing.
	 */
	private boolean videoClicked = false;
	/**
	 * Set by streamVideo before it posts any work. downloadVideo reads it to decide whether to
	 * drop the cache file it just created.
	 */
	private boolean streamStarted = false;
	/**
	 * Static, so one single-thread executor is shared by every ad instance. It serves as the
	 * PlaybackController executor on the streaming path only.
	 */
	private static final ExecutorService threadPool = Executors.newSingleThreadExecutor();
	private final AdEventListener clickListener;
	
	private TaskRunner auxTask;
	/**
	 * Cache file from VideoCache.createCacheFile. It is deleted when the ad is dismissed and again
	 * in finalize.
	 */
	private File videoFile;
	/**
	 * When non-null, this selects the streaming path in load().
	 */
	private String streamUrl;
	
	final Context context;
	/**
	 * Serial executor over the stage pool, separate from serialQueue. Each path's loading work
	 * starts here.
	 */
	final Executor workExecutor;
	final VastParser vastParser;
	final AdContext adContext;
	final VastConfig vastConfig;

	private final ExecutorService executorService;
	/**
	 * Serial queue shared by mediaTask and auxTask, so their tasks run one after another.
	 */
	private final SerialExecutor serialQueue;
	TaskRunner mediaTask;
	/**
	 * Filled only when the parsed config has no stream URL.
	 */
	String mediaUrl;
	String imageUrl;
	TrackingUrls eventTracker;

	
	/**
	 * Throws AdException when the body is null or blank, when parsing returns null, or when
	 * neither a stream URL nor a media or image URL is found.
	 */
	public VastVideoAd(final Context context, final AdContext adContext, final Map<String, String> params, final AdEventListener clickListener, final ExecutorService stageThreadpool) throws AdException {
		super(params);
		workExecutor = new SerialExecutor(new SafeExecutor(stageThreadpool));
		executorService = stageThreadpool;
		serialQueue = new SerialExecutor(new SafeExecutor(stageThreadpool));
		mediaTask = new TaskRunner(serialQueue);
		auxTask = new TaskRunner(serialQueue);
		this.adContext = adContext;
		this.context = context;
		this.clickListener = clickListener;
		eventTracker = new TrackingUrls(params);
		String vastBody = copyProperties().get("VAST_BODY");
		if (null == vastBody || vastBody.trim().isEmpty()) {
			logger.debug("Empty vast body");
			throw new AdException("ERROR getting vast body");
		}
		// The body is logged in two halves. For a body of length 7, half is 3, giving substrings
		// [0,3) and [3,7).
		int half = vastBody.length()/2;
		logger.debug("vast body: " + vastBody.substring(0, half));
		logger.debug(vastBody.substring(half, vastBody.length()));
		if ("true".equals(copyProperties().get("TRIM_BODY"))) vastBody = vastBody.trim();
		// The regex matches a literal backslash followed by n, which becomes a real newline. It
		// runs before backslash removal below, so an escaped "\n" becomes a line break rather than
		// a bare "n".
		if ("true".equals(copyProperties().get("REPLACE_NEWLINES"))) vastBody = vastBody.replaceAll("\\\\n", "\n");
		// The pattern matches one literal backslash, so every backslash in the body is removed.
		if ("true".equals(copyProperties().get("REMOVE_FORWARDSLASHES"))) vastBody = vastBody.replaceAll("\\\\", "");
		// Recomputed because trimming and replacement may have changed the length.
		half = vastBody.length()/2;
		logger.debug("vast body2: " + vastBody.substring(0, half));
		logger.debug(vastBody.substring(half, vastBody.length()));
		vastParser = new VastParser(context, copyProperties());
		
		vastConfig = vastParser.parse(vastBody);
		if (null == vastConfig) {
			logger.debug("Couldn't extract configuration");
			throw new AdException("ERROR parsing vast ad");
		} else {
			// The stream URL takes precedence. The media and image URLs are read only when it is
			// null.
			final String url = vastConfig.getStreamUrl();
			if (null == url) {
				mediaUrl = vastConfig.getMediaUrl();
				imageUrl = vastConfig.getImageUrl();
				if (null == mediaUrl && null == imageUrl) {
					logger.debug("Vast url was null");
					throw new AdException("Failed to get ad URL");
				}
			} else {
				logger.debug("extracted URL" + url);
				streamUrl = url;
			}
		}
	}

	@Override
    protected void finalize () throws Throwable {
		VideoCache.deleteRecursive(videoFile);
		super.finalize();
	}
	
	@Override
    public void load(final SolicitListener listener) throws AdException {
        final RelativeLayout layout = new RelativeLayout(context);
        listener.onAdLoaded(new AdPresenter(adContext, layout), new AdEventCallback(){

            @Override
            public void onShown() {
                WebViewAd.fillParent(layout);
            }

            @Override
            public void onDismissed() {
	    		UrlPinger.track(new NetworkChecker(context), vastConfig.getCloseTrackingUrl());
                final AdVideoView player = layout.findViewById(ViewIds.videoView);
                if (null != player) {
        			player.pause();
                }
                listener.onComplete(true);
                VideoCache.deleteRecursive(videoFile);
               }
        });
        // prepareMedia needs a media URL. With only an image URL this branch is taken, and
        // prepareMedia then throws.
        if (null != streamUrl) {
            downloadVideo(listener, layout);
        } else if (null != mediaUrl || null != imageUrl) {
        	prepareMedia(listener, layout);
        } else {
        	throw new AdException("Invalid ad type");
        }
	}
	
	/**
	 * On workExecutor, this prepares the MediaPlayer, fetches the optional bitmap, and then posts
	 * view building to the main looper. Setup errors are sent to listener.onError, not thrown.
	 */
	private void prepareMedia(final SolicitListener listener, final RelativeLayout container) throws AdException {
		if (null == mediaUrl) throw new AdException("failed");
		workExecutor.execute(new Runnable() {
			public void run() {
				try {
					final String mediaSource = mediaUrl;
					final MediaPlayer player = new MediaPlayer();
					player.setAudioStreamType(AudioManager.STREAM_MUSIC);
					player.setDataSource(mediaSource);
					// prepare() blocks the worker thread until the source is ready.
					// FileNotFoundException and IOException raised here go to the catches at the
					// end.
					player.prepare();

					// The bitmap source is chosen in order: the image URL, then the companion ad's
					// URL, then none.
					final String bitmapUrl = imageUrl != null ? imageUrl : (vastConfig.getCompanionAd() != null && vastConfig.getCompanionAd().getCompanionUrl() != null ? vastConfig.getCompanionAd().getCompanionUrl() : null);

					Bitmap loadedBitmap = null;
					if (bitmapUrl != null) {
						// A failed fetch is only logged and the ad continues with an empty image.
						// BitmapFactory also returns null for bytes it cannot decode, which leaves
						// the image unset.
						try {
							final byte[] bitmapBytes = WebUtil.fetchBytes(new URL(bitmapUrl), new HashMap<String, String>());
							loadedBitmap = BitmapFactory.decodeByteArray(bitmapBytes, 0,	bitmapBytes.length);
						} catch (MalformedURLException e) {
							logger.error("ERROR", e);
						} catch (IOException e) {
							logger.error("ERROR", e);
						} catch (UnauthorizedException e) {
							logger.error("ERROR", e);
						}
					}
					final Bitmap bitmap = loadedBitmap;
					final Handler handler = new MainHandler(Looper.getMainLooper());
					final String clickUrl;
					// The click-through target is the config's own URL, then the companion's, else
					// null. With null, taps on the image do nothing.
					if (vastConfig.getClickThroughUrl() != null) {
						clickUrl = vastConfig.getClickThroughUrl();
					} else if (vastConfig.getCompanionAd() != null && vastConfig.getCompanionAd().getClickThroughUrl() != null){
						clickUrl = vastConfig.getCompanionAd().getClickThroughUrl();
					} else {
						clickUrl = null;
					}

					handler.post(new Runnable() {
						@Override
						public void run() {
							final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
							params.addRule(RelativeLayout.CENTER_IN_PARENT);
							final RelativeLayout layout = new RelativeLayout(context);
							layout.setLayoutParams(params);
							final ImageView imView = new ImageView(context);
							imView.setOnClickListener(new OnClickListener() {
								boolean clicked = false;
								@Override
								public void onClick(View view) {
									// Per-view flag: with a click-through, only the first tap on
									// this image completes the ad and opens it.
									if (!clicked && null != clickUrl) {
										listener.onComplete(false);
										UrlPinger.track(new NetworkChecker(context), eventTracker.getClickUrls());
										UrlPinger.track(new NetworkChecker(context), vastConfig.getClickTrackingUrl());
										if (null != player) {
											player.stop();
										}
										clicked = true;

										final Intent intent = new Intent(Intent.ACTION_VIEW);
										// NEW_TASK is set unconditionally here, so the intent also
										// works from a non-Activity context.
										intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										intent.setData(Uri.parse(clickUrl));
										context.startActivity(intent);
									}
								}

							});
							if(null != bitmap ) {
								imView.setImageBitmap(bitmap);
							}
							
							RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
							imageParams.addRule(RelativeLayout.CENTER_IN_PARENT);

							layout.addView(imView, imageParams);
							layout.setBackgroundColor(Color.BLACK);

					        container.addView(layout);
					        
							// Built with no video view, so progress comes from the MediaPlayer.
							// This also makes showCloseButton reveal the button without waiting
							// for progress.
							final PlaybackController playback = new PlaybackController(null, player, vastConfig, context, workExecutor);
							logger.debug("player.mute and player.start");

		                   	// The stopwatch starts when the view is built, before mediaTask runs
		                   	// the task. Time spent waiting in the queue therefore counts toward
		                   	// the 30 s limit.
		                   	final StopWatch stopWatch = new StopWatch();
		                   	stopWatch.start();
							mediaTask.submit(new Runnable() {
								@Override
								public void run() {
									Runnable checker = new Runnable() {
										boolean playedOnce;

										@Override
										public void run() {
											if (player.isPlaying()) {
												playedOnce = true;
											}
											// Polls every 100 ms until playback is seen or 30000
											// ms pass. For example, at 12000 ms with nothing
											// playing it reposts. At exactly 30000 ms neither this
											// test nor the error test holds, so the code goes on
											// to tick.
											if (!playedOnce && !player.isPlaying() && stopWatch.getElapsedTime() < 30000) {
												handler.postDelayed(this, 100);
											} else {
												if (!playedOnce && stopWatch.getElapsedTime() > 30000) {
													listener.onError(new AdException("failed to start"));
												} else {
													playback.tick();
													// When playback completes or stops, the final check
													// runs 500 ms later.
													if (playback.isCompleted() || !player.isPlaying()) {
														handler.postDelayed(new Runnable() {
															@Override
															public void run() {
																// If playback stopped without completing, nothing is
																// shown and polling ends.
																if (!playback.isCompleted()) {
																	logger.debug("Done but not completed");
																	return;
																}
																final CompanionAd companionAd = vastConfig.getCompanionAd();
																if (null != companionAd) {

																	final String vastCompanionAdUrl = companionAd.getCompanionUrl();
																	logger.debug("vastCompanionAdUrl = " + vastCompanionAdUrl);

																	final WebView webView = new WebView(context);
																	webView.loadUrl(vastCompanionAdUrl);
																	webView.setWebViewClient(new WebViewClient());
																	logger.debug("vastCompanionAdUrl = " + vastCompanionAdUrl);
																	webView.setBackgroundColor(Color.BLACK);

																	webView.setOnTouchListener(new OnTouchListener() {

																		@Override
																		public boolean onTouch(View v, MotionEvent event) {
																			// Only a finger lift with a click-through URL opens
																			// the companion. Returning false for other events
																			// leaves them to the WebView.
																			if (event.getAction() == MotionEvent.ACTION_UP && null != companionAd.getClickThroughUrl()) {
																				logger.debug("derpderp clicked vast");

																				ProgressOverlay progressOverlay = new ProgressOverlay(context);
																				RelativeLayout progressView = (RelativeLayout) progressOverlay.createView();

																				// A black layer and a progress overlay cover the ad
																				// before the browser activity is launched.
																				RelativeLayout blackLayer = new RelativeLayout(context);
																				blackLayer.setBackgroundColor(Color.BLACK);
																				container.addView(blackLayer);

																				container.addView(progressView);

																				UrlPinger.track(new NetworkChecker(context), companionAd.getClickTrackingUrl());

																				final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(companionAd.getClickThroughUrl()));
																				// A non-Activity context needs NEW_TASK to start an
																				// activity. The other two flags keep the launched
																				// activity out of recents and history.
																				if (!(context instanceof Activity)) {
																					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
																					intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
																					intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
																				}

																				Handler mainHandler = new MainHandler();

																				Runnable myRunnable = new Runnable() {
																					public void run() {
																						context.startActivity(intent);
																					}
																				};
																				// The launch is posted 100 ms later on a new handler
																				// instead of being run inside the touch callback.
																				mainHandler.postDelayed(myRunnable, 100);

																				return true;
																			}

																			return false;
																		}
																	});

																	RelativeLayout.LayoutParams companionParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
																	// Both dimensions must be present to set a fixed
																	// size. They are converted from dp to pixels, else
																	// the view wraps its content.
																	if (null != companionAd.getWidth() && null != companionAd.getHeight()) {
																		int companionWidth = companionAd.getWidth();
																		int companionHeight = companionAd.getHeight();

																		companionParams = new RelativeLayout.LayoutParams(DimensionUtils.dipToPixels(context.getResources(),companionWidth),
																				DimensionUtils.dipToPixels(context.getResources(),companionHeight));
																	}

																	companionParams.addRule(RelativeLayout.CENTER_IN_PARENT);

																	// The video layout is cleared and reused to hold the
																	// companion WebView, sized from the companion's dp
																	// dimensions when it has both, else wrapping it.
																	container.removeAllViews();
																	layout.addView(webView, companionParams);

																	container.addView(layout);
																	container.updateViewLayout(layout, params);
																	webView.bringToFront();
																}
															}
														}, 500);
													} else {
														// Once playing, later ticks run on the ad context's
														// handler rather than the main-looper handler used
														// while waiting.
														adContext.getHandler().postDelayed(this, 100);
													}
												}
											}
										}

									};
									// Polling starts on the ad context's handler. startPlayback
									// then starts the player in the same queued task, so the first
									// check runs after start() has been called.
									adContext.getHandler().post(checker);
									startPlayback(playback, null, listener, player, container);
								}
							});
						}
					});
				} catch (FileNotFoundException e) {
					logger.error("ERROR:", e);
					listener.onError(new AdException("FILE NOT FOUND", e));
				} catch (MalformedURLException e) {
					logger.error("ERROR:", e);
					listener.onError(new AdException("MalformedURLException",e));
				} catch (IOException e) {
					logger.error("ERROR:", e);
					listener.onError(new AdException("IOException",e));
				}
			}
		});
	}

	/**
	 * Runs on workExecutor. The remote URL may be streamed from the queued task, and unless
	 * ALWAYS_STREAM is set, a cache file is created and played here.
	 */
	private void downloadVideo(final SolicitListener listener, final RelativeLayout container) {
		workExecutor.execute(new Runnable(){
			public void run() {
				try {
					// With IMPRESSIONS_ON_LOAD, impressions fire as soon as loading runs.
					// Otherwise they fire when mediaTask runs the task below, so each case fires
					// once.
					if ("true".equalsIgnoreCase(copyProperties().get("IMPRESSIONS_ON_LOAD"))) trackImpressions(vastConfig);
					mediaTask.submit(new Runnable() {
						public void run() {
							listener.onPause();
							if (!"true".equalsIgnoreCase(copyProperties().get("IMPRESSIONS_ON_LOAD"))) trackImpressions(vastConfig);
							// STREAM_BEFORE_LOAD streams the remote URL only if no cache file had
							// been set when the task runs. If ALWAYS_STREAM is also set,
							// streamVideo is called twice.
							if (null == videoFile && "true".equalsIgnoreCase(copyProperties().get("STREAM_BEFORE_LOAD"))) {
								streamVideo(Uri.parse(streamUrl), listener, container);
							}
							if ("true".equalsIgnoreCase(copyProperties().get("ALWAYS_STREAM"))) {
								streamVideo(Uri.parse(streamUrl), listener, container);
							}
						}
					});
					if (!"true".equalsIgnoreCase(copyProperties().get("ALWAYS_STREAM"))) {
						final String maxVidStr = copyProperties().get("MAX_VIDS");
						// MAX_VIDS defaults to 5 when absent and is passed to the cache as a video
						// count.
						final int numVids = Integer.valueOf(null == maxVidStr ? "5" : maxVidStr);
						videoFile = VideoCache.createCacheFile(context, streamUrl, numVids);
						// If mediaTask has started and a stream has already begun, the new cache
						// file is deleted instead of played. Otherwise playback uses the local
						// file.
						if (mediaTask.isStarted() && streamStarted) {
							VideoCache.deleteRecursive(videoFile);
						} else {
							streamVideo(Uri.fromFile(videoFile), listener, container);
						}
					}
				} catch (FileNotFoundException e) {
					logger.error("ERROR:", e);
					listener.onError(new AdException("FILE NOT FOUND", e));
				} catch (MalformedURLException e) {
					logger.error("ERROR:", e);
					listener.onError(new AdException("MalformedURLException", e));
				} catch (IOException e) {
					logger.error("ERROR:", e);
					listener.onError(new AdException("IOException", e));
				}
			}
		});
	}

	/**
	 * Sets streamStarted right away, before any posting, so downloadVideo sees it at once. Views
	 * and the VideoPlayer are built on the main looper, and playback is queued on mediaTask.
	 */
	public void streamVideo(final Uri uri, final SolicitListener listener, final RelativeLayout container) {
		streamStarted = true;
		final Handler mainHandler = new MainHandler(Looper.getMainLooper());
		final String clickUrl = vastConfig.getClickThroughUrl();
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.CENTER_IN_PARENT);
				final RelativeLayout layout = new RelativeLayout(context);
				layout.setLayoutParams(params);

				final VideoPlayer videoPlayer = new VideoPlayer(context, adContext, uri, new Mapper<Void, Void>() {
					@Override
					public Void apply(Void from) {return null; }
				}, container, mainHandler, executorService, null, 0, false);

				// The video view is looked up by id in the container after the VideoPlayer has
				// been built with that container.
				final AdVideoView videoView = container.findViewById(ViewIds.videoView);
				// Takes the video view and no MediaPlayer, with the shared static executor.
				final PlaybackController playback = new PlaybackController(videoView, null, vastConfig, context, threadPool);
				// Taps on the video go to VideoClickHandler, which opens the click-through URL.
				videoPlayer.setOnTouchCallback(new VideoClickHandler(clickUrl, playback, container, listener, videoPlayer));
				mediaTask.submit(new Runnable() {
					@Override
					public void run() {
						logger.debug("player.mute and player.start");
				        // Volume is muted before playback starts on this path.
				        videoPlayer.muteVolume();
						videoPlayer.startPlayback();
	                   	final StopWatch stopWatch = new StopWatch();
	                   	stopWatch.start();
						Runnable checker = new Runnable() {
							boolean playedOnce;
							@Override
	                        public void run() {
								if (videoView.isPlaying()) {
									playedOnce = true;
								}
								// Same 30 s start limit as the media path, polled every 100 ms.
								// Here only the playedOnce flag stops the waiting.
								if (!playedOnce && stopWatch.getElapsedTime() < 30000) {
									mainHandler.postDelayed(this, 100);
								} else {
									if (!playedOnce && stopWatch.getElapsedTime() > 30000) {
										listener.onError(new AdException("failed to start"));
									} else {
										playback.tick();
										if (playback.isCompleted() || !videoView.isPlaying()) {
											mainHandler.postDelayed(new Runnable() {
												@Override
												public void run() {
													if (!playback.isCompleted()) {
														logger.debug("Done but not completed");
														return;
													}
													// On this path completion is reported to the
													// listener before the companion is shown. The media
													// path reports completion only on click or
													// dismissal.
													listener.onComplete(false);
													final CompanionAd companionAd = vastConfig.getCompanionAd();
													if (null != companionAd) {
														// Any failure while building the companion view is
														// logged and the finished video is left in place.
														try {
															final String vastCompanionAdUrl = companionAd.getCompanionUrl();
															logger.debug("vastCompanionAdUrl = " + vastCompanionAdUrl);

															final WebView webView = new WebView(context);
															webView.loadUrl(vastCompanionAdUrl);
															webView.setWebViewClient(new WebViewClient());
															logger.debug("vastCompanionAdUrl = " + vastCompanionAdUrl);
															webView.setBackgroundColor(Color.BLACK);

															webView.setOnTouchListener(new OnTouchListener() {

																@Override
																public boolean onTouch(View v, MotionEvent event) {
																	if (event.getAction() == MotionEvent.ACTION_UP && null != companionAd.getClickThroughUrl()) {
																		logger.debug("derpderp clicked vast");

																		ProgressOverlay progressOverlay = new ProgressOverlay(context);
																		RelativeLayout progressView = (RelativeLayout) progressOverlay.createView();

																		RelativeLayout blackLayer = new RelativeLayout(context);
																		blackLayer.setBackgroundColor(Color.BLACK);
																		container.addView(blackLayer);

																		container.addView(progressView);

																		UrlPinger.track(new NetworkChecker(context), companionAd.getClickTrackingUrl());

																		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(companionAd.getClickThroughUrl()));
																		if (!(context instanceof Activity)) {
																			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
																			intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
																			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
																		}

																		Handler mainHandler = new MainHandler();

																		Runnable myRunnable = new Runnable() {
																			public void run() {
																				context.startActivity(intent);
																			}
																		};
																		mainHandler.postDelayed(myRunnable, 100);

																		return true;
																	}

																	return false;
																}
															});

															RelativeLayout.LayoutParams companionParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

															logger.debug("vast companion ad = " + companionAd);
															// Both dimensions must be present to size the
															// companion from dp. Otherwise it wraps its content,
															// centered.
															if (null != companionAd.getWidth() && null != companionAd.getHeight()) {
																int companionWidth = companionAd.getWidth();
																int companionHeight = companionAd.getHeight();

																companionParams = new RelativeLayout.LayoutParams(DimensionUtils.dipToPixels(context.getResources(),companionWidth),
																		DimensionUtils.dipToPixels(context.getResources(),companionHeight));
															}
															companionParams.addRule(RelativeLayout.CENTER_IN_PARENT);

															// The container is cleared and the reused layout is
															// added back with the wrap-content, centered params.
															container.removeAllViews();
															layout.addView(webView, companionParams);

															container.addView(layout);
															container.updateViewLayout(layout, params);
															webView.bringToFront();
														} catch (Exception e) {
															logger.debug("companion ad exception = " + e);
														}
													}
												}
											}, 500);
										} else {
											adContext.getHandler().postDelayed(this, 100);
										}
									}
								}
							}
						};
						adContext.getHandler().post(checker);
						startPlayback(playback, videoView, listener, null, container);
					}
				});
			}
		});
	}

	/**
	 * Touch callback for the streamed video. On an accepted tap it reports completion, fires click
	 * tracking, pauses the video, covers the view and opens the click-through URL.
	 */
	class VideoClickHandler implements Mapper<Void, Void> {
		private final String clickUrl;
		private final PlaybackController controller;
		private final RelativeLayout container;
		private final SolicitListener callback;
		private final VideoPlayer player;
		public VideoClickHandler(String clickUrl, PlaybackController controller, RelativeLayout container, SolicitListener callback, VideoPlayer player) {
			this.player = player;
			this.callback = callback;
			this.container = container;
			this.controller = controller;
			this.clickUrl = clickUrl;
		}
		@Override
		public Void apply(Void from) {
			// A tap needs a click URL. When CLICK_AFTER_COMPLETE is "true", it also needs
			// completed playback. For example, with that flag set, a tap halfway through the video
			// is ignored.
			if (null != clickUrl && (controller.isCompleted() || !"true".equals(copyProperties().get("CLICK_AFTER_COMPLETE")))) {
				logger.debug("Video clicked");
				// Uses the ad-wide flag, so completion and tracking happen once even if several
				// handlers exist.
				if (!videoClicked) {
					callback.onComplete(false);
					videoClicked = true;
					logger.debug("Video click HANDLED");
        			UrlPinger.track(new NetworkChecker(context), eventTracker.getClickUrls());
        			UrlPinger.track(new NetworkChecker(context), vastConfig.getClickTrackingUrl());
					if (player.getVideoView().isPlaying()) player.getVideoView().pause();
					
					ProgressOverlay progressOverlay = new ProgressOverlay(context);
			        RelativeLayout progressView = (RelativeLayout) progressOverlay.createView();
					
					RelativeLayout blackLayer = new RelativeLayout(context);
					blackLayer.setBackgroundColor(Color.BLACK);
					// A black layer and then a progress overlay are stacked over the video while
					// the browser opens.
					container.addView(blackLayer);
					
					container.addView(progressView);


				    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl));
					if (!(context instanceof Activity)) {
		                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					}

	    			Handler mainHandler = new MainHandler();
                    
                    Runnable myRunnable = new Runnable() {
                        public void run() {
                       	 context.startActivity(intent);
                        }
                    };
                    // The activity starts 100 ms later through a newly created handler.
                    mainHandler.postDelayed(myRunnable, 100);

				}
			}
			return null;
		}
	}

	/**
	 * Only the MediaPlayer path passes a player. For it, the stream volume is brought into range
	 * and playback starts. Both paths then schedule the close button.
	 */
	final void startPlayback(PlaybackController playback, AdVideoView videoView, SolicitListener listener, MediaPlayer player, RelativeLayout container) {
		if (null != player) {
			logger.debug("starting mediaPlayer");
			AudioManager audioManager =  (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			// minVolume is 10% of the maximum, at least 1. halfVolume is 50%. With a maximum of
			// 15, min is 1 and half is 7. A current volume of 10 or 1 becomes 7, while 5 stays.
			int minVolume = (int) (audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.1) == 0 ? 1 :(int) (audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.1);
			int halfVolume = (int) (audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.5);
			int curVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			if (curVol > halfVolume || curVol <= minVolume) {
				curVol = halfVolume;
			}
			// Flags of 0 set the volume without showing the system volume UI.
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, curVol, 0);

			player.start(); 
		}
        showCloseButton(container, videoView);
      }

	@Override
	public void start() {
		mediaTask.start();
	}
    
	/**
	 * Impressions from the parsed config go through PlaybackController on executorService. The
	 * impression URLs from the ad params are pinged even when the config is null.
	 */
	private void trackImpressions(VastConfig vastConfig) {
		if (null != vastConfig) {
			PlaybackController.fireUrls(vastConfig.getImpressions(), executorService);
		}
		UrlPinger.track(new NetworkChecker(context), eventTracker.getImpressionUrls());
	}
	
	private void showCloseButton(final RelativeLayout container, final AdVideoView videoView) {
	    try {
	      // A missing HIDE_VIDEO_CLOSE makes Double.valueOf throw. The outer catch logs it and the
	      // close button is left untouched. A delay of zero or less also does nothing.
	      final double delay = Double.valueOf(copyProperties().get("HIDE_VIDEO_CLOSE"));
	      final boolean inSeconds = "true".equalsIgnoreCase(copyProperties().get("HIDE_VIDEO_CLOSE_IN_SECONDS"));
	      if (delay > 0) {
	        // The delay is read as a percent of duration. For example, 50 gives 0.5. With
	        // HIDE_VIDEO_CLOSE_IN_SECONDS, 5 shows the button once the position passes 5000 ms.
	        final double fraction = delay / 100.0;
	        final Handler handler = new MainHandler(Looper.getMainLooper());
	        // One second after playback starts, the close button is found from the root view,
	        // hidden, and then rechecked every 100 ms until shown.
	        handler.postDelayed(new Runnable() {
	          @Override
	          public void run() {
	            try {
	                View view = container.getRootView();
	                final View closeButton = view.findViewById(ViewIds.closeButton);
	                // If the button is absent, the resulting exception is caught and logged below,
	                // and no polling starts.
	                closeButton.setVisibility(View.INVISIBLE);
	                Runnable checkViewable = new Runnable() {
	                  @Override
	                  public void run() {
	                    try {
	                        if (null != videoView) {
	                        	double total = videoView.getDuration();
	                        	double current = videoView.getCurrentPosition();
	                        	double percent = current / total;
	                        	// Besides the configured delay, the button is shown once playback
	                        	// passes 99% or when the duration is negative. With no video view,
	                        	// as on the MediaPlayer path, there is no progress to wait for and
	                        	// the button is shown.
	                        	if ((inSeconds && current / 1000 > delay) || (!inSeconds && percent > fraction) || (percent > 0.99) || (total < 0)) {
	                        		closeButton.setVisibility(View.VISIBLE);
	                        	} else {
	                        		handler.postDelayed(this, 100);
	                        	}
	                        } else {
	                        	closeButton.setVisibility(View.VISIBLE);
	                        }
	                    } catch (Exception e) {
	                      logger.error("close button loop failed. ERROR: ", e);
	                    }
	                  }
	                };
	                // The first check runs right away on the main-looper handler, and later checks
	                // repost themselves every 100 ms.
	                handler.post(checkViewable); 
	            } catch (Exception e) {
	              logger.error("Close Button Retreive/Hide Failed: ERROR: ", e);
	            }
	          }
	        }, 1000);
	      }
	    } catch (Exception e) {
	      logger.error("Close Button Retreive/Hide Failed: ERROR: ", e);
	    }
	  }	
	
}
