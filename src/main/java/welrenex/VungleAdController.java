/*
 * Wraps the shared VunglePub instance for one app and placement. setActivity forwards resume or
 * pause on every call. The first call with an activity and both ids starts SDK init. On success it
 * registers an event listener that loads the placement on its first availability report and
 * forwards start and end to the AdCallback. The listener removes itself after an end or a play
 * failure. isInitFailed and isAdAvailable let a poller watch the result.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;

import com.vungle.publisher.AdConfig;
import com.vungle.publisher.VungleAdEventListener;
import com.vungle.publisher.VungleInitListener;
import com.vungle.publisher.VunglePub;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VungleAdController {
	private final static Logger logger = LoggerFactory.getLogger(VungleAdController.class);

	private final Context context;
	private final String appId;
	private boolean initStarted;
	private boolean initialized;
	private final boolean rewardable;
	private final String placementId;
    private final Map<String, String> params;
	private boolean initFailed;
	/**
	 * VunglePub.getInstance is used, so this field refers to the same instance as every other
	 * controller.
	 */
	private final VunglePub vunglePub = VunglePub.getInstance();;

	public VungleAdController(Context context, String appId, String placementId, boolean rewardable, 
			Map<String, String> params) {
		this.placementId = placementId;
		this.params = params;
		this.rewardable = rewardable;
		this.context = context;
		this.appId = appId;
	}


	public void setActivity(Activity activity) {

		if (activity != null) {
			vunglePub.onResume();
		} else {
			vunglePub.onPause();
		}
		// Init starts at most once per controller. With a null app or placement id it never
		// starts, so isInitFailed stays false.
		if(activity != null && appId != null && placementId != null && !initStarted) {
			initStarted = true;
			logger.debug("initializing vungle");
    		
            vunglePub.init(context, appId, new String[]{ placementId }, new VungleInitListener() {
                @Override
                public void onSuccess() {
    				logger.debug("initializing success");
    				initialized = true;
                    vunglePub.addEventListeners(new VungleAdEventListener() {

                    	// Per listener, so the placement is loaded at most once, on the first
                    	// report that it is available.
                    	boolean loadRequested;
						@Override
						public void onAdEnd(@NonNull String placementReferenceId, boolean endedEarly, boolean clickedThrough) {
							logger.debug("vungle onadend");
							if (listener != null) {
								logger.debug("vungle onadend 2");
								// Example: a full view with a click-through gives false; only an
								// ad neither ended early nor clicked through gives true.
								listener.onEnded(!endedEarly && !clickedThrough);
							}
							// Listeners are added only in the one-time init success callback, so
							// after this removal the controller receives no further events.
							vunglePub.removeEventListeners(this);
						}
						
						@Override
						public void onAdStart(@NonNull String placementReferenceId) {
							logger.debug("vungle adstart");
							if (listener != null) {
								logger.debug("vungle adstart 2");
								listener.onStarted();
							}
						}
						
						@Override
						public void onUnableToPlayAd(@NonNull String placementReferenceId, String reason) {
							logger.debug("vungle unable to play");
							vunglePub.removeEventListeners(this);
						}
						
						@Override
						public void onAdAvailabilityUpdate(@NonNull String placementReferenceId, boolean available) {
							logger.debug("vungle onavailability " + available);
							if (!loadRequested && available) {
								loadRequested = true;
								vunglePub.loadAd(placementId);
							}
						}
					});
                }

                @Override 
                public void onFailure(Throwable throwable) {
    				logger.debug("initializing failure");
    				initFailed = true;
                }
            });
		}
	}


	public void clear() {
		clearState();
	}

	private void clearState() {
	}
	
	public boolean isAdAvailable() {
		logger.debug("vungle available " + vunglePub.isAdPlayable(placementId));
		return vunglePub.isAdPlayable(placementId);
	}
	
	public boolean isInitFailed() {
		return initFailed;
	}

	/**
	 * A no-op default, so event callbacks always have a listener until setListener replaces it.
	 */
	private YuMeAdHolder.AdCallback listener = new YuMeAdHolder.AdCallback() {
		
		@Override
		public void onStarted() {
		}
		
		@Override
		public void onEnded(boolean finishedFine) {
		}
	};
	
	public void setListener(YuMeAdHolder.AdCallback listener) {
		this.listener = listener;
	}


	public void playAd(Activity activity) {

		// The SDK's global config is passed back unchanged.
		final AdConfig overrideConfig = vunglePub.getGlobalAdConfig();
		
		vunglePub.playAd(placementId, overrideConfig);
	}
}
