/*
 * Plays a video ad inside a RelativeLayout. The layout is reported as loaded at once, and is
 * filled in later. A background task caches the video from the URL property, and the player is
 * then built on the service locator's handler. A task submitted to taskRunner, which start()
 * starts, begins muted playback and polls it until it finishes or fails to start. A touch opens
 * the click URL. cacheFile is written by the background step and deleted by the dismiss callback
 * and by finalize.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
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

public class VideoAdCache extends AbstractAdProperties {
	
	final AdContext serviceLocator;
	final Context context;
	private final int instanceId;
	final AdEventListener listener;
	TrackingUrls tracking;
	/**
	 * Set only by the background step in load(), and read later on the handler thread; it stays
	 * null until that step succeeds.
	 */
	File cacheFile;
	TaskRunner taskRunner;
	final ExecutorService workerPool;
	private final Executor backgroundExecutor;
	private final ExecutorService executor;
	static final Logger logger = LoggerFactory.getLogger(VideoAdCache.class);

	public VideoAdCache(final Context context, final AdContext serviceLocator,
			final Map<String, String> properties, final AdEventListener listener, final ExecutorService service) {
		super(properties);
		taskRunner = new TaskRunner(service);
		this.serviceLocator = serviceLocator;
		executor = service;
		// Work from load() runs through this SerialExecutor/SafeExecutor wrapper, while workerPool
		// and taskRunner use the same service directly.
		backgroundExecutor = new SerialExecutor(new SafeExecutor(executor));
		this.workerPool = service;
		this.listener = listener;
		this.context = context;
		this.tracking = new TrackingUrls(properties);
		this.instanceId = (int) (Math.random() * Integer.MAX_VALUE);
		// With IMPRESSIONS_ON_LOAD set to "true" (any case), impressions are pinged when the
		// object is built. Otherwise recordImpression pings them from the playback task.
		if("true".equalsIgnoreCase(this.copyProperties().get("IMPRESSIONS_ON_LOAD"))){
			UrlPinger.track(new NetworkChecker(context), tracking.getImpressionUrls());
		}
	}

	@Override
	protected void finalize() throws Throwable {
		// Deletes the cached video when the object is collected, which covers the case where
		// onDismissed never ran.
		VideoCache.deleteRecursive(cacheFile);
		super.finalize();
	}

	@Override
	public void load(final SolicitListener solicitListener) {
		final String urlProperty = this.copyProperties().get("URL_PROPERTY");
		final RelativeLayout adLayout = new RelativeLayout(context);

		// The ad counts as loaded before any video is cached, so the presenter first holds an
		// empty layout.
		solicitListener.onAdLoaded(new AdPresenter(serviceLocator, adLayout),
				new AdEventCallback() {
					@Override
					public void onShown() {

					}

					@Override
					public void onDismissed() {
						AdVideoView videoView = adLayout
								.findViewById(ViewIds.videoView);
						if (videoView != null) {
							videoView.stop();
						}
						// Dismissal stops playback first and then removes the cached file for this
						// ad.
						VideoCache.deleteRecursive(cacheFile);
					}
				});

		if("true".equalsIgnoreCase(this.copyProperties().get("IMPRESSIONS_ON_LOAD"))){
			this.recordImpression();
		}
		backgroundExecutor.execute(new Runnable(){
			@Override
			public void run() {
		try {
			final String clickUrl = copyProperties().get(
					"CLICK_URL_PROPERTY");
			String maxVidsPerCacheString = copyProperties().get("MAX_VIDS");
			// A missing MAX_VIDS falls back to 5. A value such as "3" is parsed to 3 and passed to
			// createCacheFile along with the URL.
			if(maxVidsPerCacheString == null){
				maxVidsPerCacheString = "5";
			}
			final int maxVidsPerCache = Integer.valueOf(maxVidsPerCacheString);
			cacheFile = VideoCache.createCacheFile(context, urlProperty, maxVidsPerCache);
			
			// The player and view lookups run in a runnable posted to the service locator's
			// handler, not on the background thread.
			serviceLocator.getHandler().post(new Runnable(){

				@Override
				public void run() {
					final VideoPlayer videoPlayer = 
							new VideoPlayer(context, serviceLocator,  Uri.fromFile(cacheFile), new Mapper<Void, Void>() {

								@Override
								public Void apply(Void x) {
									return null;
								}

							}, adLayout, new MainHandler(Looper.getMainLooper()), workerPool, null, 0, false);
					// Looked up from the same layout that was just handed to the player.
					final AdVideoView videoView = 
							adLayout.findViewById(ViewIds.videoView);

					videoPlayer.setOnTouchCallback(new Mapper<Void, Void>() {
						@Override
						public Void apply(Void obj) {
							// && binds tighter than ||. A touch is ignored when there is no click
							// URL, or when the video is still playing and CLICK_AFTER_COMPLETE is
							// "true".
							if(clickUrl == null || 
									videoView.isPlaying() &&
									"true".equals(copyProperties().get("CLICK_AFTER_COMPLETE"))) {
								return null;
							}
							// The ad is reported complete and click trackers are pinged before the
							// browser is opened.
							solicitListener.onComplete(false);
							logger.debug("Video clicked");
							UrlPinger.track(new NetworkChecker(context), tracking.getClickUrls());
							if (videoPlayer.getVideoView().isPlaying()) {
								videoPlayer.getVideoView().pause();
							}
							RelativeLayout progress = (RelativeLayout) new ProgressOverlay(
									context).createView();
							// A black blocker and then a progress overlay are stacked over the
							// video while the link opens.
							RelativeLayout blocker = new RelativeLayout(context);
							blocker.setBackgroundColor(Color.BLACK);
							adLayout.addView(blocker);
							adLayout.addView(progress);
							final Intent intent = new Intent(
									Intent.ACTION_VIEW, Uri
											.parse(clickUrl));
							// Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from a
							// context that is not an Activity.
							if (!(context instanceof Activity)) {
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent
										.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
								intent
										.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
							}
							// The activity starts 100 ms later, and only then is the listener told
							// the ad was shown.
							new MainHandler().postDelayed(new Runnable() {
								public void run() {
									context.startActivity(intent);
									listener.onShown();
								}
							}, 100L);

							
							return null;
						}
					});
					
					taskRunner.submit(new Runnable(){

						@Override
						public void run() {
							
							if(!"true".equalsIgnoreCase(copyProperties().get("IMPRESSIONS_ON_LOAD"))){
								recordImpression();
							}
							
							solicitListener.onPause();

							// Audio is muted before playback starts.
							videoPlayer.muteVolume();
							videoPlayer.startPlayback();
							final StopWatch stopWatch = new StopWatch();
							stopWatch.start();
							// Polls playback until it finishes, or reports an error if it has not started within 30 seconds
							final Runnable playbackMonitor = new Runnable() {
								// This flag persists across the repeated posts of the same
								// runnable. Once set, a later pause no longer counts as a start
								// failure.
								private boolean playedOnce = false;

								public void run() {
									if (videoView.isPlaying()) {
										playedOnce = true;
									}
									// Polls every 100 ms. It stops once the position reaches the
									// duration, or stops silently if playback halted before the
									// end. It reports an error only when the video has not played
									// once more than 30000 ms have passed.
									if(playedOnce || videoView.isPlaying() || stopWatch.getElapsedTime() >= 30000) {
										if(!playedOnce && stopWatch.getElapsedTime() > 30000) {
											solicitListener.onError(new AdException("failed to start"));
											return;
										}
										// For example, with duration 15000, polling repeats while
										// the position is below 15000 and the video plays. At
										// exactly 15000, completion is reported.
										int duration = videoView.getDuration();
										int position = videoView.getCurrentPosition();
										if(position != duration && videoView.isPlaying()) {
											serviceLocator.getHandler().postDelayed(
													this, 100);
											return;
										}
										if(position != duration)
											return;
										// Completion is posted 500 ms after the end is detected.
										serviceLocator.getHandler()
										.postDelayed(new Runnable() {

											@Override
											public void run() {
												solicitListener.onComplete(false);
											}
											
										}, 500L);
										
									}  else  {
										serviceLocator.getHandler().postDelayed(
												this, 100);
									}
								}
								

							};
							serviceLocator.getHandler().post(playbackMonitor);
						}
						
					});

				}
				
			});
			

		} catch (FileNotFoundException e) {
			// Each I/O failure while caching is logged and reported through onError, so no player
			// is built.
			logger.error("ERROR:", e);
			solicitListener.onError(new AdException("FILE NOT FOUND", e));
		} catch (MalformedURLException e) {
			logger.error("ERROR:", e);
			solicitListener.onError(new AdException("MalformedURLException", e));
		} catch (IOException e) {
			logger.error("ERROR:", e);
			solicitListener.onError(new AdException("IOException", e));
		}
			}
		});

	}
	/**
	 * Pings only when IMPRESSIONS_ON_LOAD is not "true"; in the "true" case the constructor has
	 * already pinged.
	 */
	final void recordImpression(){
		if(!"true".equalsIgnoreCase(this.copyProperties().get("IMPRESSIONS_ON_LOAD"))){
			UrlPinger.track(new NetworkChecker(context), tracking.getImpressionUrls());
		}
	}

	@Override
	public void start() {
		// Starts the runner that holds the playback task submitted from load().
		taskRunner.start();
	}

}
