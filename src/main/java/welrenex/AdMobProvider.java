/*
 * Loads AdMob ads as an AdSourceLoader, choosing between an interstitial controller, a banner view
 * and native app-install or content ads from key=value settings fetched through the config
 * promise. loadAd parses those settings and checks the SDK level and app id. It then either polls
 * an AdMobController or hands off to loadNativeAd or loadBannerAd, which post the SDK request to
 * the main looper and wait on a holder until a listener stores a result or the timeout passes.
 * Failures, timeouts and caught exceptions all end in an EmptyAdUnit. Static fields share the
 * current Activity and a weak registry of controllers across instances, kept current by
 * onActivityChanged.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.welrenex.android.context.module.admob.AdMobRefreshedBannerAd;
import com.welrenex.android_lib.R;

import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdMobProvider implements AdSourceLoader{
    /**
     * A single app-install view, inflated once in the constructor and reused by every native
     * app-install ad this provider shows; AppInstallAddRunnable detaches it from its previous
     * layout before binding.
     */
    final NativeAppInstallAdView installAdView;
    /**
     * The same single-view reuse applies to content ads, through ContentAddRunnable.
     */
    final NativeContentAdView contentAdView;
    /**
     * Rewritten on each loadAd call from TEST_MODE and read by loadNativeAd and loadBannerAd in
     * that call to decide whether this device is registered as a test device.
     */
    private boolean testMode;
    final Context context;
    private final PromiseProvider configProvider;
    static final Logger log = LoggerFactory.getLogger(AdMobProvider.class);
    /**
     * Weak references let onActivityChanged reach live interstitial controllers without keeping
     * them alive; cleared entries are pruned there, and every access synchronizes on the set
     * itself.
     */
    public static Set<WeakReference<AdMobController>> activeControllers = new HashSet<WeakReference<AdMobController>>();
	private static final Object lock = new Object();
	private static boolean initialized;
	/**
	 * The last Activity passed to onActivityChanged, shared by all instances; loadAd hands it to
	 * each new controller.
	 */
	private static Activity activity;
	/**
	 * Passed to every AdPresenter built here, and supplies the executor that the dismiss listeners
	 * run their cleanup on.
	 */
	final AdContext adContext;
	/**
	 * The music volume an app install video muted, or -1; the ad's dismissal restores it.
	 */
	volatile int mutedMusicVolume = -1;

    /**
     * Both native views are inflated with a null root, so they start with no parent until an add
     * runnable attaches them to an ad's RelativeLayout.
     */
    public AdMobProvider(Context context, AdContext adContext, PromiseProvider configProvider) {
        this.configProvider = configProvider;
        this.context = context;
		this.adContext = adContext;
		installAdView = (NativeAppInstallAdView) ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.ad_app_install, null);
		contentAdView = (NativeContentAdView) ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.ad_content, null);
    }

    /**
     * Lock order is lock, then activeControllers; loadAd takes only activeControllers. A null activity is
     * detached from every live controller, and the value is also kept for controllers created
     * later.
     */
    public synchronized static void onActivityChanged(Activity activity) {
        synchronized (lock) {
            AdMobProvider.activity = activity;
            synchronized (activeControllers) {
                // Cleared references are collected and removed after the loop because removing
                // from a HashSet while iterating it with for-each throws
                // ConcurrentModificationException.
                Set<WeakReference<AdMobController>> toRemove = new HashSet<WeakReference<AdMobController>>();
                for (WeakReference<AdMobController> weakReference : activeControllers) {
                    AdMobController controller = weakReference.get();
                    if (controller == null)
                        toRemove.add(weakReference);
                    else {
                        if(activity != null && controller != null)
                            controller.setActivity(activity);
                        else {
                            log.debug("YuMe activity null");
                            if(controller != null)
                                controller.clearActivity();
                        }
                    }
                }
                activeControllers.removeAll(toRemove);
            }
        }
    }
    
    /**
     * Parses "k1=v1;k2=v2" into a map. Segments without "=" are skipped and a repeated key keeps
     * its last value. The text after the first "=" becomes the value, so "a=b=c" stores "b=c" and
     * "a=" stores "".
     */
    private static Map<String, String> parseParams(String params) {
		log.info("parsing params " + params);
		Map<String, String> toRet = new HashMap<String, String>();
		
		// A null params string throws NullPointerException here, which loadAd's catch turns into
		// an empty unit.
		String[] entries = params.split(";");
		for(String entry : entries) {
			if(entry.contains("=")){
				// A segment such as "=x" stores "x" under an empty key.
				String[] pair = entry.split("=", 2);
				String key = pair[0];
				String value = pair[1];
				
				toRet.put(key, value);
				log.debug("key = " + key);
				log.debug("value = " + value);
			}	
		}
		
		return toRet;
	}


    @Override
    public AdResponse loadAd(final AdType type, final Map<String, String> properties) {
        try {
        	
			// Settings are fetched and parsed again on every call, so a change to the params
			// applies from the next load.
			final Map<String, String> data = parseParams(
					configProvider.getPromise().get().getParams());
			
        	final String adId = data.get("ADMOB_APP_ID");
			
			if(!initialized){
				initialized = true;
			}
			
			// Any casing of "true" enables test mode; a missing or different value disables it.
			testMode = data.get("TEST_MODE") != null && data.get("TEST_MODE").equalsIgnoreCase("true");
            // Minimum Android API level for loading. With the default 15, a device on API 14 gets
            // an empty unit; a non-numeric value throws NumberFormatException, which lands in the
            // catch.
            String skipVersions = data.get("SKIP_VERSIONS_LESS_THAN");
            if(skipVersions == null)
                skipVersions = "15";
            
            // Boolean.parseBoolean is true only for "true" in any case, so values such as "yes" or
            // "1" leave a mode off.
            String bannerModeString = data.get("BANNER_MODE");
            boolean bannerMode = bannerModeString != null ? Boolean.parseBoolean(bannerModeString) : false;
            String nativeModeString = data.get("NATIVE_MODE");
            boolean nativeMode = nativeModeString != null ? Boolean.parseBoolean(nativeModeString) : false;
            if (Build.VERSION.SDK_INT < Integer.parseInt(skipVersions)) {
                return new EmptyAdUnit() {};
            }
			// ADMOB_APP_ID serves as the interstitial controller's id and the banner ad unit id;
			// loadNativeAd reads it again from data.
			if(adId == null) {
				log.debug("no APP_ID " + adId);
				return new EmptyAdUnit() {};
			}

            // Types not listed here fall out of the switch to the empty unit at the end.
            switch (type) {
            case VIDEO:
            case VIDEO_TABLET:
            case STATIC_INTERSTITIAL:
            	
            	// Native mode takes precedence when both NATIVE_MODE and BANNER_MODE are true;
            	// either mode replaces the interstitial controller for these three types.
            	if(nativeMode) {
            		String adWidthString = data.get("AD_WIDTH");
            		String adHeightString = data.get("AD_HEIGHT");
            		String ignoreLayoutString = data.get("IGNORE_LAYOUT");
            		
            		// evaluates to false either way, so the native view is always added on start
            		boolean ignoreLayout = ignoreLayoutString == null ? Boolean.parseBoolean(ignoreLayoutString) : false;
            		
            		// The defaults are 320 by 480; a non-numeric AD_WIDTH or AD_HEIGHT throws into
            		// the catch.
            		int adWidth = adWidthString != null ? Integer.parseInt(adWidthString) : 320;
            		int adHeight = adHeightString != null ? Integer.parseInt(adHeightString) : 480;
            		
            		return loadNativeAd(data, new AdSize(adWidth, adHeight), ignoreLayout);
            	} else if(bannerMode) {
            		// Banner mode uses a fixed 320x480 size; AD_WIDTH and AD_HEIGHT apply only in
            		// native mode.
            		return loadBannerAd(data, new AdSize(320,480), adId);
            	}
            	
            	// Interstitial path: the controller is registered in activeControllers before
            	// loading, so a later onActivityChanged can update it.
            	final AdMobController controller = new AdMobController(context, adId, testMode, data);
                synchronized (activeControllers) {
                    activeControllers.add(new WeakReference<AdMobController>(controller));
                }
                
                controller.release();
			    controller.load();
				// Only the Activity known at this moment is applied here; later changes reach the
				// controller through activeControllers.
				if(activity != null) {
					controller.setActivity(activity);
				}
			    
			    StopWatch stopWatch = new StopWatch();
			    stopWatch.start();
			    
			    // Polls every 100 ms until the controller is ready. A failure, an interrupt, or
			    // passing the timeout (3500 ms unless LOAD_TIMEOUT_MS is set) all yield an empty
			    // unit, so the wait can overshoot by up to one poll.
			    while(true) {
			    	if(controller != null){
			    		if(controller.hasFailed()){
			    			return new EmptyAdUnit() {};
			    		} else if(controller.isReady()){
		            		break;
		            	} 
			    	}
		            try {
		                Thread.sleep(100);
		            } catch (InterruptedException e) {
		                return new EmptyAdUnit() {};
		            }
		            
		            // The timeout is read again on each pass. A non-numeric LOAD_TIMEOUT_MS throws
		            // after the first sleep, and the outer catch handles it.
		            long timeout = 3500;
		            if(data.containsKey("LOAD_TIMEOUT_MS")){
		            	timeout = Long.parseLong(data.get("LOAD_TIMEOUT_MS"));
		            }
		            
		            if(stopWatch.getElapsedTime() > timeout){
		            	return new EmptyAdUnit() {};
		            }
		        }
            	
		        // The presenter gets an empty FrameLayout; the interstitial itself is shown by the
		        // Activity mapper below, not through this view.
		        FrameLayout layout = new FrameLayout(context);
		        
		        Mapper<Void, AdEvent> impressionCallback = new Mapper<Void, AdEvent>() {
		            @Override
		            public Void apply(AdEvent ev) {
		            	log.debug("starting " + ev);
		                return null;
		            }
		        };
		        
		        
		        // The data map is copied into a new HashMap, so later changes to data do not reach
		        // the returned ad.
		        return new DefaultAd(System.currentTimeMillis(),
		        		impressionCallback, 
		        		new AdPresenter(adContext, layout), 
		        		new HashMap<String, String>(data), 
		        		new AdEventCallback() {
							
							@Override
							public void onShown() {
							}
							
							@Override
							public void onDismissed() {
							}
						}, 
		        		new Mapper<Void, Activity>() {
			            @Override
			            public Void apply(Activity activity) {
			                // Shows the interstitial only if the controller is still ready when an
			                // Activity is supplied; otherwise the call does nothing.
			                if (controller != null && controller.isReady()){
			                    controller.show(activity);
			                }
			                return null;
			            }
			        }, controller);
		    // Banner types ignore NATIVE_MODE and BANNER_MODE and use the standard banner or
		    // medium-rectangle size.
		    case STATIC_BANNER:
		    		return loadBannerAd(data, AdSize.BANNER, adId);
		    case STATIC_MED_RECT:
		    		return loadBannerAd(data, AdSize.MEDIUM_RECTANGLE, adId);
            }
        } catch (Throwable th) {
            // Catching Throwable means parse errors, a failing config promise and SDK exceptions
            // all end in the empty unit below.
            log.error("failed to load admob ad " + th.getLocalizedMessage());
            log.error("ERROR: " + th.getMessage(), th);
        }
        return new EmptyAdUnit() {};
    }
    
    /**
     * Registers each asset view of the shared app-install layout with the ad view, fills the text
     * and icon, then chooses between media and image and shows the optional price, store and
     * rating. setNativeAd is called only after every asset view is registered and filled.
     * AppInstallAddRunnable calls this on the main looper.
     */
    void bindAppInstallAd(NativeAppInstallAd nativeAppInstallAd,
			NativeAppInstallAdView adView) {
		VideoController vc = nativeAppInstallAd.getVideoController();
		// Only the end of video playback is handled, and only to log it.
		vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
			@Override
			public void onVideoEnd() {
				log.debug( "Video status: Video playback has ended.");
				super.onVideoEnd();
			}
		});
		adView.setHeadlineView(adView.findViewById(R.id.appinstall_headline));
		adView.setBodyView(adView.findViewById(R.id.appinstall_body));
		adView.setCallToActionView(adView
				.findViewById(R.id.appinstall_call_to_action));
		adView.setIconView(adView.findViewById(R.id.appinstall_app_icon));
		adView.setPriceView(adView.findViewById(R.id.appinstall_price));
		adView.setStarRatingView(adView.findViewById(R.id.appinstall_stars));
		adView.setStoreView(adView.findViewById(R.id.appinstall_store));
		((TextView) adView.getHeadlineView())
				.setText(nativeAppInstallAd.getHeadline());
		((TextView) adView.getBodyView()).setText(nativeAppInstallAd.getBody());
		((Button) adView.getCallToActionView()).setText(nativeAppInstallAd
				.getCallToAction());
		((ImageView) adView.getIconView()).setImageDrawable(nativeAppInstallAd
				.getIcon().getDrawable());

		MediaView mediaView = adView
				.findViewById(R.id.appinstall_media);
		ImageView mainImageView = adView
				.findViewById(R.id.appinstall_image);

		// A video ad uses the MediaView and hides the static image view; an ad without video does
		// the reverse.
		if (vc.hasVideoContent()) {
			adView.setMediaView(mediaView);
			mainImageView.setVisibility(View.GONE);

			AudioManager audioManager = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);
			// Sets the device's music stream volume to 0 whenever the ad carries video, keeping the
			// volume it had for the dismissal.
			if (mutedMusicVolume < 0)
				mutedMusicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			// Saving only while the field is negative keeps the first volume across back-to-back
			// video ads. With music at 7, the first ad saves 7 and mutes; a second video ad before
			// dismissal finds 7 and does not overwrite it with 0. Flag 0 changes the volume
			// without showing the system volume UI.
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);

			log.debug(
					"Video status: Ad contains a %.2f:1 video asset.",
					vc.getAspectRatio());
		} else {
			adView.setImageView(mainImageView);
			mediaView.setVisibility(View.GONE);

			// Expects at least one image for an ad without video, since get(0) on an empty list
			// throws IndexOutOfBoundsException.
			mainImageView.setImageDrawable(nativeAppInstallAd.getImages().get(0)
					.getDrawable());
			log.debug("Video status: Ad does not contain a video asset.");
		}

		// Missing optional assets become INVISIBLE rather than GONE, so they keep their space in
		// the layout.
		if (nativeAppInstallAd.getPrice() == null) {
			adView.getPriceView().setVisibility(View.INVISIBLE);
		} else {
			adView.getPriceView().setVisibility(View.VISIBLE);
			((TextView) adView.getPriceView()).setText(nativeAppInstallAd
					.getPrice());
		}

		if (nativeAppInstallAd.getStore() == null) {
			adView.getStoreView().setVisibility(View.INVISIBLE);
		} else {
			adView.getStoreView().setVisibility(View.VISIBLE);
			((TextView) adView.getStoreView()).setText(nativeAppInstallAd
					.getStore());
		}

		if (nativeAppInstallAd.getStarRating() == null) {
			adView.getStarRatingView().setVisibility(View.INVISIBLE);
		} else {
			((RatingBar) adView.getStarRatingView())
					.setRating(nativeAppInstallAd.getStarRating().floatValue());
			adView.getStarRatingView().setVisibility(View.VISIBLE);
		}

		adView.setNativeAd(nativeAppInstallAd);
	}

	/**
	 * Binds a content ad into the provider's shared content view in the same way. It registers the
	 * asset views, fills headline, body, call to action and advertiser, sets the first image if
	 * there is one and the logo if present, and calls setNativeAd last.
	 */
	void bindContentAd(NativeContentAd nativeContentAd,
			NativeContentAdView adView) {
		adView.setHeadlineView(adView.findViewById(R.id.contentad_headline));
		adView.setImageView(adView.findViewById(R.id.contentad_image));
		adView.setBodyView(adView.findViewById(R.id.contentad_body));
		adView.setCallToActionView(adView
				.findViewById(R.id.contentad_call_to_action));
		adView.setLogoView(adView.findViewById(R.id.contentad_logo));
		adView.setAdvertiserView(adView.findViewById(R.id.contentad_advertiser));

		((TextView) adView.getHeadlineView()).setText(nativeContentAd
				.getHeadline());
		((TextView) adView.getBodyView()).setText(nativeContentAd.getBody());
		((TextView) adView.getCallToActionView()).setText(nativeContentAd
				.getCallToAction());
		((TextView) adView.getAdvertiserView()).setText(nativeContentAd
				.getAdvertiser());

		List<NativeAd.Image> images = nativeContentAd.getImages();
		// An empty image list is tolerated here: the image view of the reused layout is simply
		// left unchanged.
		if (images.size() > 0) {
			((ImageView) adView.getImageView()).setImageDrawable(images.get(0)
					.getDrawable());
		}

		// Some aren't using a logo. Load the image, then set the image's
		// visibility appropriately.
		NativeAd.Image logoImage = nativeContentAd.getLogo();
		if (logoImage == null) {
			adView.getLogoView().setVisibility(View.INVISIBLE);
		} else {
			((ImageView) adView.getLogoView()).setImageDrawable(logoImage.getDrawable());
			adView.getLogoView().setVisibility(View.VISIBLE);
		}

		adView.setNativeAd(nativeContentAd);
	}
	
	/**
	 * Adds the last GPS fix only when fine or coarse location permission is granted.
	 * getLastKnownLocation may return null, and any exception is logged so the request goes ahead
	 * without a location.
	 */
	static void addLocation(Context context, AdRequest.Builder builder, Map<String, String> data){
		try {
          LocationManager locManager = (LocationManager) context.getSystemService(context.LOCATION_SERVICE);
          if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
          	|| ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
              builder.setLocation(locManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
          }
	    } catch(Throwable th) {
	        log.error("ERROR from getLocation(): ", th);
	    }
	}
	
	/**
	 * A missing key means false; parseBoolean accepts only "true" in any case.
	 */
	static void addFamilyFlag(AdRequest.Builder builder, Map<String, String> data){
		boolean userDataForFamilies = data.containsKey("USER_DATA_FOR_FAMILIES") ? Boolean.parseBoolean(data.get("USER_DATA_FOR_FAMILIES")) : false;
		builder.setIsDesignedForFamilies(userDataForFamilies);
	}
	
	/**
	 * Only "m" or "f", in any case, set a gender; any other value leaves it unset.
	 */
	static void addGender(AdRequest.Builder builder, Map<String, String> data){
		if(data.containsKey("USER_DATA_GENDER")){
    		int gender;
    		if(data.get("USER_DATA_GENDER").equalsIgnoreCase("m")) {
    			gender = AdRequest.GENDER_MALE;
    			builder.setGender(gender);
    		} else if(data.get("USER_DATA_GENDER").equalsIgnoreCase("f")) {
    			gender = AdRequest.GENDER_FEMALE;	
    			builder.setGender(gender);
    		} 
		}
	}
	
	/**
	 * Returns the MD5 of the string's bytes as lowercase hex. Each byte is masked with 0xFF to
	 * drop sign extension and padded to two digits, so byte -1 gives "ff" and byte 10 gives "0a",
	 * and the 16-byte digest yields 32 characters. On NoSuchAlgorithmException the catch falls
	 * through to the final return.
	 */
	public static final String md5(final String s) {
	    final String MD5 = "MD5";
	    try {
	        // Create MD5 Hash
	        MessageDigest digest = java.security.MessageDigest
	                .getInstance(MD5);
	        digest.update(s.getBytes());
	        byte messageDigest[] = digest.digest();

	        // Create Hex String
	        StringBuffer hexString = new StringBuffer();
	        for (int i = 0; i < messageDigest.length; i++) {
	            String h = Integer.toHexString(0xFF & messageDigest[i]);
	            while (h.length() < 2)
	                h = "0" + h;
	            hexString.append(h);
	        }
	        return hexString.toString();
	    } catch (NoSuchAlgorithmException e) {
	        
	    }
	    return "";
	}
	
	/**
	 * Builds an AdLoader for both native formats, posts its request to the main looper and waits
	 * on holder until a listener stores a result or the timeout passes. The caller must not be on
	 * the main thread: the posted load cannot run while that thread waits, so such a call would
	 * always time out.
	 */
	private AdResponse loadNativeAd(final Map<String, String> data, AdSize adSize, boolean ignoreLayout){
		// set is synchronized on the holder and calls notifyAll in a finally block, so the waiting
		// loop below wakes as soon as any listener stores a value.
		final ValueHolder<AdResponse> holder = new ValueHolder<AdResponse>() {
            @Override
            public synchronized void set(AdResponse value) {
            	try {
            		super.set(value);
            	} finally {
            		this.notifyAll();
            	}
            }
        };
        
		String adId = data.get("ADMOB_APP_ID");
		final ValueHolder<AdCloseCallback> closeHolder = new ValueHolder<AdCloseCallback>();
		final ValueHolder<Boolean> cancelled = new ValueHolder<Boolean>();
        cancelled.set(false);
        // Both native listeners and the failure listener write to the same holder; a failure
        // stores an empty unit, so the wait ends at once instead of at the timeout.
        final AdLoader adLoader = new AdLoader.Builder(context, adId)
        .forAppInstallAd(new AppInstallAdLoader(this, data, holder, ignoreLayout))
        .forContentAd(new ContentAdLoader(this, ignoreLayout, data, holder))
        .withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
            	log.debug("native ad failed to load " + errorCode);
            	holder.set(new EmptyAdUnit() {
                }); 
            }
        })
        .withNativeAdOptions(new NativeAdOptions.Builder()
        // Methods in the NativeAdOptions.Builder class can be
        // used here to specify individual options settings.
        .setImageOrientation(NativeAdOptions.ORIENTATION_PORTRAIT)
        .build()).build();
        
        // Birthday and gender are added only when their keys are present, the family flag is
        // always set (false by default), and location depends only on permissions.
        AdRequest.Builder builder = new AdRequest.Builder();
        
        addBirthday(builder, data);
        addGender(builder, data);
        addFamilyFlag(builder, data);
        addLocation(context, builder, data);

        // In test mode this device is registered under the upper-case MD5 hex of its ANDROID_ID.
        if (this.testMode) {
            String android_id = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            builder.addTestDevice(md5(android_id).toUpperCase());
        }

      final AdRequest request = builder.build();

      // The load starts on the main looper while this thread blocks in the wait below.
      new MainHandler(Looper.getMainLooper()).post(new Runnable() {   
          public void run() {
              adLoader.loadAd(request);
          }
      });

      // Default 3500 ms; a non-numeric LOAD_TIMEOUT_MS throws NumberFormatException, which loadAd
      // catches.
      long timeout = 3500;
      if(data.containsKey("LOAD_TIMEOUT_MS")){
    	  timeout = Long.parseLong(data.get("LOAD_TIMEOUT_MS"));
      }
      
      StopWatch stopWatch = new StopWatch();
	  stopWatch.start();
      
      // The labeled block lets a stored result break straight past the timeout handling to the
      // return at the end; leaving the loop normally means no result arrived.
      waitForAd:
      synchronized (holder) {
          boolean interrupted = false;
          do {
              // set cannot run between this check and the wait, because both need the holder's
              // monitor and wait releases it atomically, so a stored result is never missed.
              if (holder.get() != null) {
                  break waitForAd;
              }
              try {
                  // Each pass waits at most 20 ms, so with the default 3500 ms timeout and no
                  // result the loop makes about 175 passes; notifyAll from set ends a wait early.
                  holder.wait(20);
              } catch (InterruptedException e) {
                  interrupted = true;
              }
              
              //Check for timeout
  			if(timeout < stopWatch.getElapsedTime()){
  				log.info("TIMEOUT EXPIRED");
  				interrupted = true;
  			}
          } while (!interrupted);
          // On timeout or interrupt the load is marked cancelled, any close callback in
          // closeHolder is invoked, and an empty unit is returned.
          cancelled.set(true);
          AdCloseCallback closeCallback = closeHolder.get();
          if (closeCallback != null) {
              closeCallback.onClose();
          }
          log.error("Interrupted during refresh");
          return new EmptyAdUnit() {
          };
      }
      // Reached only through break waitForAd, so holder has a non-null result: a loaded ad, an
      // EmptyAdUnit from onAdFailedToLoad, or an AppInstallSkipResult.
      AdResponse adResponse = holder.get();
      log.debug("returning ad unit " + adResponse);
      return holder.get();
	}
	
	/**
	 * Uses the same request-and-wait pattern as loadNativeAd, with the same main-thread
	 * precondition, but creates a new AdView on each call. adId becomes its ad unit id and adSize
	 * its size, and only a successful load wraps the view into the returned ad.
	 */
	private AdResponse loadBannerAd(final Map<String, String> data, AdSize adSize, String adId){
		final ValueHolder<AdResponse> holder = new ValueHolder<AdResponse>() {
            @Override
            public synchronized void set(AdResponse value) {
            	try {
            		super.set(value);
            	} finally {
            		this.notifyAll();
            	}
            }
        };
        
		final ValueHolder<AdCloseCallback> closeHolder = new ValueHolder<AdCloseCallback>();
		final ValueHolder<Boolean> cancelled = new ValueHolder<Boolean>();
        cancelled.set(false);
        
       final AdView adView = new AdView(context);
       // Only onAdFailedToLoad and onAdLoaded store into holder; the other overrides just call
       // super.
       adView.setAdListener(new AdListener() {

        @Override
        public void onAdClosed() {
            super.onAdClosed();
        }

        @Override
        public void onAdFailedToLoad(int i) {
            super.onAdFailedToLoad(i);
            log.debug("banner to load " + i);
            holder.set(new EmptyAdUnit() {
            });
        }

        @Override
        public void onAdLeftApplication() {
            super.onAdLeftApplication();
        }

        @Override
        public void onAdOpened() {
            super.onAdOpened();
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            Mapper<Void, AdEvent> impressionCallback = new Mapper<Void, AdEvent>() {
	            @Override
	            public Void apply(AdEvent ev) {
	            	log.debug("onStart");

	                return null;
	            }
	        };
            
	        // The presenter shows the AdView itself. The last argument is null here, whereas the
	        // native loaders pass their native ad.
	        AdMobRefreshedBannerAd bannerAd = new AdMobRefreshedBannerAd(System.currentTimeMillis(),impressionCallback, new AdPresenter(adContext, adView), data, 
	        		new AdEventCallback() {
						
						@Override
						public void onShown() {
						}
						
						@Override
						public void onDismissed() {
							Log.d("AdMobDebug", "onDismissed called");
							// Dismissal destroys this call's AdView; each loadBannerAd call
							// creates its own.
							adView.destroy();
						}
					}, null);
	        holder.set(bannerAd);
        }
    });

       AdRequest.Builder builder = new AdRequest.Builder();
       
       addBirthday(builder, data);
       addGender(builder, data);
       addFamilyFlag(builder, data);
       addLocation(context, builder, data);
       

       if (this.testMode) {
           String android_id = Settings.Secure.getString(context.getContentResolver(),
                   Settings.Secure.ANDROID_ID);

           builder.addTestDevice(md5(android_id).toUpperCase());
       }

      final AdRequest request = builder.build();
      // Ad unit id and size are set on this thread before the load is posted, so they are in place
      // when loadAd runs on the main looper.
      adView.setAdUnitId(adId);
      adView.setAdSize(adSize);

      new MainHandler(Looper.getMainLooper()).post(new Runnable() {   
          public void run() {
              adView.loadAd(request);
          }
      });

      long timeout = 3500;
      if(data.containsKey("LOAD_TIMEOUT_MS")){
    	  timeout = Long.parseLong(data.get("LOAD_TIMEOUT_MS"));
      }
      
      StopWatch stopWatch = new StopWatch();
	  stopWatch.start();
      
      waitForAd:
      synchronized (holder) {
          boolean interrupted = false;
          do {
              if (holder.get() != null) {
                  break waitForAd;
              }
              try {
                  holder.wait(20);
              } catch (InterruptedException e) {
                  interrupted = true;
              }
              
              //Check for timeout
  			if(timeout < stopWatch.getElapsedTime()){
  				log.info("TIMEOUT EXPIRED");
  				interrupted = true;
  			}
          } while (!interrupted);
          cancelled.set(true);
          AdCloseCallback closeCallback = closeHolder.get();
          if (closeCallback != null) {
              closeCallback.onClose();
          }
          log.error("Interrupted during refresh");
          return new EmptyAdUnit() {
          };
      }
      // Holds either the wrapped banner or the EmptyAdUnit stored by onAdFailedToLoad.
      AdResponse adResponse = holder.get();
      log.debug("returning ad unit " + adResponse);
      return holder.get();
	}

    /**
     * USER_DATA_BIRTH_DATE takes precedence over USER_DATA_AGE. The date is a day, a numeric month
     * and a four-digit year separated by slashes; a ParseException is logged and no birthday is
     * set.
     */
    public static void addBirthday(AdRequest.Builder builder, Map<String, String> data) {
        if(data.containsKey("USER_DATA_BIRTH_DATE")) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/M/yyyy");

            try {
                Date date = sdf.parse(data.get("USER_DATA_BIRTH_DATE"));

                builder.setBirthday(date);
            } catch (ParseException pE) {
                log.error("ERROR", pE);
            }
        } else if(data.containsKey("USER_DATA_AGE")){
            try {
                int age = Integer.parseInt(data.get("USER_DATA_AGE"));

                // An age subtracts whole years from the current date and keeps its month, day and
                // time, so age 30 gives the same day 30 years earlier; a non-numeric age throws
                // NumberFormatException, which is logged.
                Calendar c = Calendar.getInstance();
                c.set(Calendar.YEAR, c.get(Calendar.YEAR) - age);

                Date birthday = c.getTime();

                builder.setBirthday(birthday);
            } catch (Throwable t){
                log.error("ERROR", t);
            }
        }
    }
}
