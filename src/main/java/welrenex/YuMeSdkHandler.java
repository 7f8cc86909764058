/*
 * Wraps one instance of the ad SDK. The constructor refuses API levels below 16, sets prefetching
 * preroll parameters and starts SDK init, throwing if the SDK rejects it. The SDK's event callback
 * then drives state: init success requests an ad, ready and not-ready events toggle adReady,
 * playback events reach the current AdListener, and init failure calls the supplied callback.
 * isAdAvailable asks the SDK only when an ad was reported ready or the caller forces it, and the
 * activity from setActivity is what the SDK gets as its activity context.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.yume.android.sdk.YuMeAdBlockType;
import com.yume.android.sdk.YuMeAdEvent;
import com.yume.android.sdk.YuMeAdParams;
import com.yume.android.sdk.YuMeAdStatus;
import com.yume.android.sdk.YuMeAdViewInfo;
import com.yume.android.sdk.YuMeAppInterface;
import com.yume.android.sdk.YuMeException;
import com.yume.android.sdk.YuMeSDKInterfaceImpl;
import com.yume.android.sdk.YuMeSdkUsageMode;
import com.yume.android.sdk.YuMeStorageMode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YuMeSdkHandler {
    private static final Logger LOG = LoggerFactory.getLogger(YuMeSdkHandler.class);    
    private final YuMeSDKInterfaceImpl sdk;
    private final String domainId;
    private final String configId;
    private final Context context;
    private boolean initSucceeded=false;
    private boolean adReady = false;
    private boolean initFailed=false;
    private YuMeAdController.AdListener listener;
    private Activity activity;
    private final Mapper<Void, Void> initFailCallback;
    

    public YuMeSdkHandler(Context context, String domainId,  String configId, Mapper<Void, Void> initFailCallback ) throws YuMeInitException, UnsupportedApiException, YuMeException {
    	 // A no-op listener gives the playback events a target before setListener is called.
    	 listener = new YuMeAdController.AdListener() {
    	 	
    	 	@Override
    	 	public void onStarted() {
    	 	}
    	 	
    	 	@Override
    	 	public void onEnded(boolean cancelled) {
    	 	}
    	 	
    	 	@Override
    	 	public void onClicked() {
    	 	}
    	 };
    	this.context = context;
    	this.initFailCallback = initFailCallback;
    	this.domainId = domainId;
    	this.configId = configId;
    	// The throw leaves no handler behind; YuMeAdController turns this exception into a
    	// permanent disable.
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
    		LOG.debug("Android API Level < 16. Hence, not instantiating YuMe SDK, BSP and Player.");
    		throw new UnsupportedApiException();
    	} else {
    		LOG.debug("Android API Level >= 16.");
    		sdk = new YuMeSDKInterfaceImpl();
    LOG.debug("YuMe SDK instantiated...");
    
    // INITIALIZE SDK
    YuMeAdParams adParams = new YuMeAdParams();

    adParams.adServerUrl = "http://shadow01.yumenetworks.com/";
    adParams.domainId = this.domainId;
    adParams.storageSize = 20f;
    adParams.adTimeout = 8;
    adParams.videoTimeout = 8;
    adParams.eAdBlockType = YuMeAdBlockType.PREROLL;
    adParams.eSdkUsageMode = YuMeSdkUsageMode.PREFETCH_MODE;
    adParams.eStorageMode = YuMeStorageMode.INTERNAL_STORAGE;
    // A false return throws YuMeInitException; the outcome of init itself arrives separately as
    // the INIT_SUCCESS or INIT_FAILED event handled below.
    if (!sdk.YuMeSDK_Init(adParams, new YuMeAppInterface() {				
				@Override
				public void YuMeApp_EventListener(YuMeAdBlockType eAdBlockType, YuMeAdEvent eAdEvent, YuMeAdStatus eAdStatus) {
					LOG.debug("YuMeApp_EventListener: YuMeAdEvent: " + eAdEvent + ", YuMeAdStatus: " + eAdStatus + "(" + eAdBlockType + ")");					
					switch (eAdEvent) {
					case INIT_SUCCESS:
						initSucceeded=true;
						try {
							// Requests an ad as soon as init succeeds; a failure is only logged,
							// so adReady stays false until a ready event.
							sdk.YuMeSDK_InitAd();
						} catch (YuMeException e) {
							LOG.debug("ERROR:", e);
						}
						LOG.error("INIT_SUCCESS.");
						break;
					case INIT_FAILED:
						initFailed=true;
						// Through YuMeAdController this stops any ad and detaches the activity,
						// while the handler object remains.
						initFailCallback.apply(null);
						LOG.error("INIT_FAILED.");
						
						break;
					case AD_READY_TO_PLAY:
						adReady=true;
						LOG.error("AD_READY_TO_PLAY.");
						break;
					// The cache-status checks only pick the log message; every not-ready event
					// clears adReady.
					case AD_NOT_READY:
						adReady=false;
						if (eAdStatus == YuMeAdStatus.EMPTY_AD_IN_CACHE) {
							
						}
						if (eAdStatus == YuMeAdStatus.CACHED_AD_EXPIRED) {
							LOG.error("CACHED_AD_EXPIRED.");
						} else {
							LOG.error("AD_NOT_READY.");
						}
						break;
					// Playing, completed and stopped all clear adReady, so isAdAvailable(false)
					// answers false until the SDK reports a new ready ad.
					case AD_PLAYING:
						adReady=false;
						LOG.error("AD_PLAYING.");
						if(listener!=null){
							listener.onStarted();
						}
						break;
					// Completion reports onEnded(false) and a stop reports onEnded(true), matching
					// the cancelled parameter.
					case AD_COMPLETED:
						adReady=false;
						LOG.error("AD_COMPLETED.");
						listener.onEnded(false);
						
							break;
					case AD_STOPPED:
							adReady=false;
							LOG.error("AD_STOPPED.");
							listener.onEnded(true);
							
								break;
					case AD_CLICKED:
							if(listener!=null){
								listener.onClicked();
							}
					default:
						break;
					}
				}
				
				@Override
				public Context YuMeApp_GetApplicationContext() {
					return context;
				}
				
				@Override
				public Context YuMeApp_GetActivityContext() {
					// Whatever setActivity last stored, which is null after clearActivity or
					// destroy.
					return activity;
				}
				
				@Override
				public YuMeAdViewInfo YuMeApp_GetAdViewInfo() {
					// Stays null without a context; otherwise the view spans the full default
					// display from its top-left corner.
					YuMeAdViewInfo adViewInfo = null;
					if (context != null) {
						DisplayMetrics displayMetrics = new DisplayMetrics();
                        WindowManager windowmanager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
                        windowmanager.getDefaultDisplay().getMetrics(displayMetrics);
                        adViewInfo = new YuMeAdViewInfo();
                        adViewInfo.width = (displayMetrics.widthPixels);
                        adViewInfo.height = displayMetrics.heightPixels;
                        adViewInfo.left = 0;
                        adViewInfo.top = 0;
                        adViewInfo.statusBarAndTitleBarHeight = 0;
					}
					return adViewInfo;
				}
				
				@Override
				public String YuMeApp_GetUpdatedQSParams() {
					return null;
				}
			})) {
    	throw new YuMeInitException();
    }
    }
}
	public void setActivity(Activity activity) {
		this.activity = activity;		
	}

	/**
	 * Same as stopAd but logs a YuMeException instead of throwing it.
	 */
	public void stopAdSafely() {
		try {
			stopAd();
		} catch (YuMeException e) {
			LOG.error("ERROR:", e);
		}
	}
	public void stopAd() throws YuMeException {
        sdk.YuMeSDK_StopAd();
    }
	
	public boolean isAdAvailable(boolean proxiedRequest) throws YuMeException {
		// Example: before any ready event, isAdAvailable(false) returns false without touching the
		// SDK, while isAdAvailable(true) asks the SDK and can return true.
		if(adReady||proxiedRequest){
			boolean adAvailable = sdk.YuMeSDK_IsAdAvailable();
			if (!adAvailable) {
	            LOG.error("YuMeSDK_IsAdAvailable(): No Prefetched Ad Present.");
			}else{
				LOG.debug("was available");
			}
			return adAvailable;
		}else{
			LOG.debug("Init failed i think " + initFailed+" "+initSucceeded + " "+ adReady+" "+proxiedRequest);
			return false;
		}
	}

	public void showAd(FrameLayout layout) {
		sdk.YuMeSDK_ShowAd(layout);
	}
	public void setListener(YuMeAdController.AdListener listener) {
		this.listener = listener;
		
	}
	/**
	 * Reports onEnded(true) to the listener before asking the SDK to stop, whether or not anything
	 * is playing.
	 */
	public void cancelAd() throws YuMeException {
		if(listener!=null){
			listener.onEnded(true);
		}
		sdk.YuMeSDK_StopAd();
		
	}
}
