/*
 * Builds a video ad player view from VideoLayoutBuilder, adds it to a container and wires the
 * VideoView and its buttons: mute, replay, five-second forward, play/pause, close, and volume and
 * progress seek bars. Shared state is soundOn and originalVolume, which the mute button and volume
 * bar use to drive the music stream volume. Controls are shown on interaction and hidden by
 * hideRunnable, which runs on hideExecutor, refreshes progress and time for three seconds, then
 * posts the hide. Icons are loaded on serialExecutor and applied through handler, which also
 * carries every other UI update made from background threads.
 */
package welrenex;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoPlayer {

    private static final Logger logger = LoggerFactory.getLogger(VideoPlayer.class);

    /**
     * Supplies the play, pause and sound icons; each load happens on serialExecutor and can throw
     * LoadException.
     */
    private final DemoImages imageProvider;
    private final ViewGroup container;
    private final Executor serialExecutor;
    /**
     * halfVolume and minVolume are derived once from the stream maximum in the constructor and
     * bound which saved volume unmuting restores.
     */
    private final int halfVolume;
    private final Handler handler;
    private final View rootView;
    private final AdVideoView videoView;
    private final int minVolume;
    /**
     * Runs hideRunnable and the no-op tasks submitted while controls should stay visible; created
     * with a limit argument of 1 over the same executor.
     */
    private final Executor hideExecutor;
    private final int width;
    private final boolean showButtons;

    private final Context context;
    private Mapper<Void, VideoPlayer> preparedCallback;
    private Mapper<Void, VideoPlayer> completionCallback;

    /**
     * Starts false and is flipped by the mute button; the volume bar is shown only when this is
     * true and buttons are enabled.
     */
    private volatile boolean soundOn;

    /**
     * Read at construction and again just before muting; unmuting restores it only when it lies
     * above minVolume and at most halfVolume.
     */
    private volatile int originalVolume;
    private final Runnable hideRunnable;
    private final ImageButton playPauseButton;
    private Mapper<Void, Void>	touchCallback;
    private Mapper<Void, Void>	clickCallback;

    /**
     * Passes null prepared and completion callbacks and a no-op errorCallback, so the error listener
     * can always call errorCallback.
     */
    public VideoPlayer(Context context, final AdContext adContext, final Uri uri,
            final Mapper<Void, Void> start, final ViewGroup container, final Handler handler,
            final ExecutorService executor, Mapper<Void, Void> clickCallback, int width, final boolean withButtons) {
        // Delegates with no prepared or completion callback and a no-op errorCallback, so the
        // error listener can always call it.
        this(context, adContext, uri, start, container, handler, executor, clickCallback, null, null, new Mapper<Void, Void>() {
            @Override
            public Void apply(Void input) {
                return null;
            }
        }, width,withButtons);
    }

    
    public VideoPlayer(Context context, final AdContext adContext, 
                final Uri uri,
            final Mapper<Void, Void> start, final ViewGroup container, final Handler handler,
            final ExecutorService executor, Mapper<Void, Void> clickCallback, final Mapper<Void, VideoPlayer> preparedCallback,
            final Mapper<Void, VideoPlayer> completionCallback, final Mapper<Void, Void> errorCallback, int width ,
            final boolean withButtons)
    {
// Called when the video has played to the end
	this.completionCallback=completionCallback;
// Called when the user presses the close button
	this.clickCallback=clickCallback;
// Called when the video has been prepared
    this.preparedCallback =preparedCallback;
    this.container=container;
    this.handler=handler;
    this.context = context;
    this.width = width;
    this.showButtons = withButtons;

    // Icon loads are queued through this wrapper around the shared executor.
    serialExecutor = new SerialExecutor(executor);
    hideExecutor = LimitingExecutorServiceFactory.create(executor, executor, 1);

    imageProvider=new DemoImages(adContext);

    rootView = new VideoLayoutBuilder(adContext, context, width, executor).build();

    videoView = rootView.findViewById(ViewIds.videoView);
    videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // Returning false tells MediaPlayer the error was not handled, so the completion
            // listener also runs after the error callback and toast.
            errorCallback.apply(null);
            Toast.makeText(context, "ERROR WITH VIDEO", Toast.LENGTH_LONG).show();
            return false;
        }
    });
    // With no prepared callback no prepared listener is registered.
    if(preparedCallback!=null){
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
        	preparedCallback.apply(VideoPlayer.this);
            }
        });
    }
    
    final ImageButton muteButton = rootView.findViewById(ViewIds.muteButton);
    final ImageButton replayButton = rootView.findViewById(ViewIds.replayButton);
    playPauseButton = rootView.findViewById(ViewIds.playPauseButton);
    final ImageButton forwardButton = rootView.findViewById(ViewIds.forwardButton);
    final ImageButton closeButton = rootView.findViewById(ViewIds.closeButton);


    final SeekBar progressBar = rootView.findViewById(ViewIds.progressBar);
    
    final SeekBar volumeBar = rootView.findViewById(ViewIds.volumeBar);
    // The volume bar works in percent, 0 to 100, and starts hidden.
    volumeBar.setMax(100);

    volumeBar.setVisibility(View.GONE);
    
    final TextView timeText = rootView.findViewById(ViewIds.timeText);
    
    soundOn = false;    
// hide or unhide buttons based on clickCallback
    if(clickCallback==null){closeButton.setVisibility(View.GONE);}
    else{
	// The close callback runs at once when at least 5000 ms have passed since lastClickTime.
	// Otherwise the container is replaced by a progress overlay and the callback runs after the
	// rest of the 5 s: 1200 ms elapsed gives a 3800 ms delay.
	closeButton.setOnClickListener(new View.OnClickListener() {
		private long lastClickTime;
		@Override
		public void onClick(View v) {
		    final Runnable runAfter = new Runnable() {
                			public void run() {
                			    if (clickCallback != null) {
                				    clickCallback.apply(null);
                			    }
                			}
                		    };
        		    long delay = System.currentTimeMillis() - lastClickTime;
        		    if (delay < 5000) {
        			container.removeAllViews();
        			container.addView(new ProgressOverlay(context)
        					.createView());
        			handler.postDelayed(runAfter, 5000 - delay);
        		    } else {
        			runAfter.run();
        		    }

        		}
        	    });
        	}
        
// hide or unhide timeBar and volume button
	final View controlsLayout = rootView.findViewById(ViewIds.controlsLayout);
		logger.debug("withButtons in vidplayer" + withButtons);

        	if(withButtons){ controlsLayout.setVisibility(View.VISIBLE);} 
        	else{ controlsLayout.setVisibility(View.GONE);}

		final AudioManager audioManager = (AudioManager) context
        												.getSystemService(Context.AUDIO_SERVICE);
        // minVolume is 10% of the stream maximum but never below 1: a maximum of 15 gives 1, and a
        // maximum of 5 gives 0.5, cast to 0, so 1. halfVolume for 15 is 7.
        if( (int)(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * .10)==0){
        	minVolume=1;
        }else{
        	minVolume = (int)(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.10);
        	}
        halfVolume = (int)(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.50) ;      
        originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	logger.debug("original volume is " + originalVolume + ", minVolume=" + minVolume + ", maxHalfVolume=" + halfVolume);

// Runs on a hideExecutor thread. It first sets the volume bar from the current volume (7 of 15
// gives 46), then polls every 50 ms for 3 s, posting progress and elapsed time to the handler. At
// 83500 ms of 200000 that is 41% and "1:23". It then posts the hiding of the controls and volume
// bar.
hideRunnable = new Runnable() {

        @Override
        public void run() {
        try{
	    // first set the volume percentage
	        float originalPCT = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 100;
	        volumeBar.setProgress( (int) (originalPCT));
	// keep updating the time overlay for 3000ms, then hide the controls
	 long start = System.currentTimeMillis();
	 while( System.currentTimeMillis() < ( 3000 + start )){
		        int position = videoView.getCurrentPosition();
		        int duration = videoView.getDuration();
		        
		        int currentSeconds = position / 1000;
		        final int minutes = currentSeconds / 60;
		        final int seconds = currentSeconds % 60;
		        
		        final int percentage = (int) (((float) position / (float) duration) * 100);
				handler.post(new Runnable() {
				            		@Override
				            		public void run() {
				            		    progressBar.setProgress(percentage);
				            		    timeText.setText(String.format("%d:%02d", minutes, seconds));
				            		}
				            	    });
		    
		
		    // An interrupt ends the cycle in the catch below, so the hide is never posted for that
		    // cycle.
		    Thread.sleep(50);
	}    
	        		handler.post(new Runnable() {
        		@Override
        		public void run() {
        		    controlsLayout.setVisibility(View.GONE);
        		    volumeBar.setVisibility(View.GONE);
        		}
        	    });
	    
	}catch (InterruptedException e) {
	    logger.warn("<VideoPlayer><2>, INTERRUPTED", e);
	}
        }
};

// The URI is set before the view is attached; playback only begins through startPlayback or the
// play controls.
videoView.setVideoURI(uri);
container.addView(rootView,new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

// Each touch shows the controls (if enabled), shows the volume bar when sound is on, starts a hide
// cycle and calls touchCallback. Returning false lets the VideoView still receive the event.
videoView.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

    		if(withButtons){ controlsLayout.setVisibility(View.VISIBLE);} 
            else{ controlsLayout.setVisibility(View.GONE);} 
    		
    		logger.debug("postdelaycheck buttonsbottom.visible ");

    		if(soundOn==true && withButtons){
    			logger.debug("postdelaycheck volumebar.visible ");

    			volumeBar.setVisibility(View.VISIBLE);
    			}
    	    if (hideRunnable != null) {
    	    	logger.debug("postdelaycheck execute hider runnable");

    	    	hideExecutor.execute(hideRunnable);
    	    }
    	    if(touchCallback!=null) touchCallback.apply(null);
                return false;
            }
});

// The volume change happens at once on the UI thread, while the matching icon is loaded in the
// background and set later through the handler.
muteButton.setOnClickListener(new View.OnClickListener()	{
            	@Override
            	public void onClick(View v) {

            	    /* toggle the variable soundOn */
            	    soundOn = !soundOn;
/* if soundOn, set drawable to sound on and restore the volume */
            	    if (soundOn) {
            	        serialExecutor.execute(new Runnable() {

            	            @Override
            	            public void run() {
            	                try {
            	                    final Drawable bmp = imageProvider.soundOnDemo.get().getBitmap();
            	                    handler.post(new Runnable() {
	                            @Override
	                            public void run() {
	                                muteButton.setImageDrawable(bmp);
	                            }
	                        });
	                    } catch (LoadException e) {
	                        logger.error("<VideoPlayer><3>, couldn't load close", e);
	                    }
	                }
	            });

	            /* restore the original volume if it is above the minimum and at most half volume, else set half volume */
	            if (originalVolume <= halfVolume && originalVolume > minVolume) {
	        		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
	            }
	            else {
	        		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, halfVolume, 0);
	            }
	    
           } 
/* else set drawable to sound off, remember the volume and set it to zero */
	   else {
	       serialExecutor.execute(new Runnable() {

	           @Override
	           public void run() {
	                try {
	                    final Drawable bmp = imageProvider.soundDemo.get().getBitmap();
	                    handler.post(new Runnable() {
	                        @Override
	                        public void run() {
	                            muteButton.setImageDrawable(bmp);
	                        }
	                    });
	                } catch (LoadException e) {
	                    logger.error("<VideoPlayer><4>, couldn't load close", e);
	                }
	            }
	        });
	        // The volume is saved before it is zeroed so the next unmute can restore it.
	        originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
	    }

    	if(withButtons){ controlsLayout.setVisibility(View.VISIBLE);} 
        	else{controlsLayout.setVisibility(View.GONE);} 
    	if(soundOn==true && withButtons){
    		volumeBar.setVisibility(View.VISIBLE);}
    	else{volumeBar.setVisibility(View.GONE);}
    	// Each toggle shows the controls again and starts a new hide cycle.
    	hideExecutor.execute(hideRunnable);
            }
        });

        // Replay starts a hide cycle, switches the icon to pause and restarts from position 0.
        replayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hideRunnable != null) {
                    hideExecutor.execute(hideRunnable);
                }
                serialExecutor.execute(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            final Drawable icon = imageProvider.pauseDemo.get().getBitmap();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    playPauseButton.setImageDrawable(icon);
                                }
                            });
                        } catch (LoadException e) {
                            logger.error("<VideoPlayer><5>, couldn't load close", e);
                        }


                    }
                });

                videoView.seekTo(0);
                videoView.start();

            }
        });
        

        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hideRunnable != null) {
                    hideExecutor.execute(hideRunnable);
                }
                // Playing state is read before seeking, and start is called again only if it was
                // playing, so a paused video stays paused. From 12000 ms the seek targets 17000
                // ms.
                final boolean playing = videoView.isPlaying();
                videoView
                        .seekTo(videoView.getCurrentPosition() + 5 * 1000);

                if (playing) {
                    videoView.start();
                }
            }
        });
        
        
        // On completion the completion callback runs first, then the player rewinds to 0, resets
        // the bar and time text, shows the controls and switches the icon to play.
        videoView
                .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                	if(completionCallback!=null){
                	completionCallback.apply(VideoPlayer.this);
                	}
                        videoView.seekTo(0);
                        progressBar.setProgress(0);
                        timeText.setText("0:00");
                	
						
						if(withButtons){ controlsLayout.setVisibility(View.VISIBLE);} 
   			        	else{ controlsLayout.setVisibility(View.GONE);}
   			        	if(soundOn == true && withButtons){
   			        		volumeBar.setVisibility(View.VISIBLE);}
                        
                        serialExecutor.execute(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    final Drawable icon = imageProvider.playDemo.get().getBitmap();
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            playPauseButton.setImageDrawable(icon);
                                        }
                                    });
                                } catch (LoadException e) {
                                    logger.error("<VideoPlayer><6>, couldn't load close", e);
                                }


                            }
                        });
                        
		        // Only on devices whose model is droidx is the URI set again after completion.
		        if(Build.MODEL.toLowerCase().equalsIgnoreCase("droidx")){
			        videoView.setVideoURI(uri);
		        }
		       
                        // A no-op task is submitted instead of hideRunnable, so no new hide
                        // countdown starts and the controls stay visible.
                        hideExecutor.execute(new Runnable()	{	public void run() {	}	});

                    }
                });   
        
        // Pausing submits a no-op instead of a hide cycle and shows the play icon. Resuming starts
        // a hide cycle and shows the pause icon.
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoView.isPlaying()) {
                    hideExecutor.execute(new Runnable()	{ public void run() { }															});

                    videoView.pause();
                    serialExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                final Drawable icon = imageProvider.playDemo.get().getBitmap();
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        playPauseButton.setImageDrawable(icon);
                                    }
                                });
                            } catch (LoadException e) {
                                logger.error("<VideoPlayer><7>, couldn't load close", e);
                            }
                        }
                    });
                } else {
                    if (hideRunnable != null) {
                        hideExecutor.execute(hideRunnable);
                    }
                    serialExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                final Drawable icon = imageProvider.pauseDemo.get().getBitmap();
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        playPauseButton.setImageDrawable(icon);
                                    }
                                });
                            } catch (LoadException e) {
                                logger.error("<VideoPlayer><8>, couldn't load close", e);
                            }


                        }
                    });

                    videoView.start();
                }
            }
        });
                
           volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                	@Override
                	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
               		    if (fromUser) {

		        		// Only user drags change the volume, as a percentage of the maximum:
		        		// progress 40 with a maximum of 15 gives (int) 6.0 = 6.
		        		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int)((audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * ((float)progress/100))), 0);
               		    }
                	}
				
						@Override
                	public void onStartTrackingTouch(SeekBar seekBar) {
	        		    // While the user drags, a no-op replaces the hide cycle; releasing the
	        		    // thumb starts hideRunnable again.
	        		    hideExecutor.execute(new Runnable() 

	        		    {
	        			public void run() {
	        			}
	        			
	        		    });
                	}
                	
                

                	@Override
                	public void onStopTrackingTouch(SeekBar seekBar) { 	                
                		hideExecutor.execute(hideRunnable);
                	}
            });
            
            progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
                	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            if(fromUser){
                		// The target position is the percentage of the duration: progress 25 of
                		// 200000 ms seeks to 50000 ms and shows "0:50".
                		final int newpos=(int)((float)videoView.getDuration()*((float)progress/100f));
                		videoView.seekTo(newpos);
                		final int currentSeconds = (newpos/1000);
                		final int minutes=(currentSeconds/60);
                		final int seconds = currentSeconds%60;
                		    handler.post(new Runnable() {
                			@Override
                			public void run() {
                			    timeText.setText(String.format("%d:%02d",minutes,seconds));
                			}
                		    });
                            }
                	}
				
						@Override
                	public void onStartTrackingTouch(SeekBar seekBar) {
	        		    hideExecutor.execute(new Runnable() 

		        		    {
		        			public void run() {
		        			}
		        			
		        		    });
	        		    // Playback is paused during the drag. Releasing always resumes playback
	        		    // and sets the pause icon, whatever the state before the drag.
	        		    videoView.pause();
                	}
                	
                

                	@Override
                	public void onStopTrackingTouch(SeekBar seekBar) {
	                serialExecutor.execute(new Runnable() {
	                    @Override
	                    public void run() {
	                        try {
	                            final Drawable icon = imageProvider.pauseDemo.get().getBitmap();
	                            handler.post(new Runnable() {
	                                @Override
	                                public void run() {
	                                    playPauseButton.setImageDrawable(icon);
	                                }
	                            });
	                        } catch (LoadException e) {
	                            logger.error("<VideoPlayer><9>, couldn't load close", e);
	                        }
	                    }
	                });

                		videoView.start();
                		hideExecutor.execute(hideRunnable);
                	}
               	 });
    }

    /**
     * Both start and scheduleHide are posted to the handler, so callers need not be on its thread.
     */
    public void startPlayback() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                videoView.start();
                scheduleHide();
            }
        });
    }
    /**
     * Zeroes the music volume directly, leaving soundOn, originalVolume and the mute icon as they
     * are.
     */
    public void muteVolume()
    {
    			AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    			am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
    }

    /**
     * Hops to the handler thread first and then submits hideRunnable to hideExecutor.
     */
    public void scheduleHide() {
        if (hideRunnable != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (hideRunnable != null) {
                        hideExecutor.execute(hideRunnable);
                    }
                }
            });
        }
    }

    public void pausePlayback() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                videoView.pause();
            }
        });
    }

    /**
     * Hidden uses GONE, so the player also gives up its layout space.
     */
    public void setVisible(boolean visible) {
        if (visible) {
            rootView.setVisibility(View.VISIBLE);
        } else {
            rootView.setVisibility(View.GONE);
        }
    }
    /**
     * The callback is called after every touch on the video view, following the control and hide
     * handling.
     */
    public void setOnTouchCallback(Mapper<Void, Void> callback){
	this.touchCallback=callback;
    }
    public AdVideoView getVideoView() {
        return videoView;
    }

}
