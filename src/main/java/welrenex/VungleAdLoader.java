/*
 * Loads a Vungle ad on the calling thread, blocking until the holder reports loaded or init
 * failure, or until the timeout. loadAd parses the server parameters, requires an app id, and
 * builds the loader's YuMeAdHolder once. On each load it calls release then load and attaches the
 * stored activity, then polls every 100 ms. When loaded it returns a VungleLoadedAd whose activity
 * callback plays the holder's controller; every other outcome gives an EmptyAdUnit. The static
 * setActivity stores the activity for future loads and pushes it to every holder still in the weak
 * set, pruning collected ones.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VungleAdLoader implements AdSourceLoader {

	private static final Logger logger = LoggerFactory.getLogger(VungleAdLoader.class);
	/**
	 * Weak references let holders be garbage collected; cleared entries are removed in
	 * setActivity.
	 */
	public static Set<WeakReference<YuMeAdHolder>> controllers = new HashSet<WeakReference<YuMeAdHolder>>();
	private String appId = null;
	private String placementId = null;
	private final PromiseProvider adSettings;
	public YuMeAdHolder holder;
	private final Context context;
	private final AdContext adContext;
	private static final Object lock = new Object();
	private static Activity currentActivity;

	public VungleAdLoader(Context context, AdContext adContext, PromiseProvider adSettings) {
		super();
		this.adSettings = adSettings;
		this.context = context;
		this.adContext = adContext;
	}
	
	/**
	 * Takes the class monitor, then lock, then the set's monitor, always in that order.
	 */
	public static synchronized void setActivity(Activity activity) {
		synchronized (lock) {
			VungleAdLoader.currentActivity = activity;
			synchronized (controllers) {
				// Cleared references are gathered separately and removed after the loop, because
				// removing from a HashSet during for-each throws ConcurrentModificationException.
				Set<WeakReference<YuMeAdHolder>> toRemove = new HashSet<WeakReference<YuMeAdHolder>>();
				for (WeakReference<YuMeAdHolder> contRef : controllers) {
					YuMeAdHolder controller = contRef.get();
					if (controller == null) {
						toRemove.add(contRef);
						continue;
					}
					// A null activity makes each live holder clear its activity instead.
					if (activity != null && controller != null) {
						controller.setActivity(activity);
					} else {
						logger.debug("YuMe activity null");
						if (controller != null) {
							controller.clearActivity();
						}
					}
				}
				controllers.removeAll(toRemove);
			}
		}
	}
	
	/**
	 * Same format as the Tapjoy loader: "VUNGLE_APP_ID=x;junk;VUNGLE_PLACEMENT_ID=y" yields two
	 * keys, and a piece without '=' is skipped.
	 */
	private static Map<String, String> parseParams(String params) {
		logger.info("parsing params " + params);
		HashMap<String, String> toReturn = new HashMap<String, String>();
		String[] entries = params.split(";");
		for(String entry : entries){
			if(!entry.contains("=")){
				continue;
			}
			String[] pair = entry.split("=", 2);
			String key = pair[0];
			String value = pair[1];
			toReturn.put(key, value);
			logger.debug("key = " + key);
			logger.debug("value = " + value);
		}
		return toReturn;
	}
	
	@Override
	public AdResponse loadAd(AdType type, Map<String, String> params) {
		try {
			Map<String, String> fromServer = parseParams(adSettings.getPromise().get().getParams());
			logger.debug("vungle refreshable starting");

			appId = fromServer.get("VUNGLE_APP_ID");
			placementId = fromServer.get("VUNGLE_PLACEMENT_ID");
			
			// Only the app id is required; a null placement id is passed on to the holder.
			if(appId == null){
				logger.debug("no ZONE_ID or APP_ID " + appId);
				return new EmptyAdUnit() {
				};
			}
			
			logger.debug("vungle VUNGLE_APP_ID VUNGLE_PLACEMENT_ID " + appId + " " + placementId);
			
			// Built once per loader with the first parameters and rewardable false; later loads
			// reuse it.
			if(holder == null){
				holder = new YuMeAdHolder(context, appId, placementId, false, fromServer);
			}
			// Each load calls release before load, and both happen before the activity is
			// attached.
			holder.release();
			holder.load();
			if(currentActivity != null){
				holder.setActivity(currentActivity);
			}
			StopWatch sw = new StopWatch();
			sw.start();
			// The timeout is reread from LOAD_TIMEOUT_MS each pass, defaulting to 4750 ms, about
			// 47 checks at 100 ms; a non-numeric value throws and yields an empty unit.
			while(true){
				if(holder != null) {
					// A holder whose init failed yields an empty ad; only an isLoaded holder is
					// wrapped into a VungleLoadedAd.
					if(holder.isInitFailed()){
						return new EmptyAdUnit() {
						};
					} else if (holder.isLoaded()) {
						final FrameLayout layout = new FrameLayout(context);
						
						Mapper<Void, AdEvent> impressionCallback = new Mapper<Void, AdEvent>() {
							@Override
							public Void apply(AdEvent event) {
								logger.debug("starting " + event);
								return null;
							}
						};
						// Captured now, so the returned ad plays this controller even if the
						// holder later changes.
						final VungleAdController controller = this.holder.getController();
						return new VungleLoadedAd(System.currentTimeMillis(), impressionCallback,
								new AdPresenter(adContext, layout), new HashMap<String, String>(fromServer),
								new AdEventCallback() {
									
									@Override
									public void onShown() {
									}
									
									@Override
									public void onDismissed() {
									}
								}, new Mapper<Void, Activity>() {
									@Override
									public Void apply(Activity activity) {

										if(controller != null){
											controller.playAd(activity);
										}
										return null;
									}
						}, controller);
					}
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return new EmptyAdUnit() {
					};
				}
				{
					long timeout = fromServer.containsKey("LOAD_TIMEOUT_MS") ? Long.parseLong(fromServer.get("LOAD_TIMEOUT_MS")) : 4750;
					if (sw.getElapsedTime() > timeout) {
						break;
					}
				}
			}
		} catch (Throwable e) {
			// Any failure, including a failed settings promise, is logged and falls through to the
			// empty unit below.
			logger.error("ERROR:", e);
		}
		return new EmptyAdUnit() {
		};
	}
}
