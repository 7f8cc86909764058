/*
 * Loads a Tapjoy ad on the calling thread, blocking until it is ready, fails or times out. loadAd
 * parses the server parameter string, rejects old API levels and a missing SDK key, and reuses or
 * builds the loader's TapjoyAdController. It then recreates the connector, attaches the activity
 * stored by the static setActivity, and polls every 100 ms. The result is a TapjoyLoadedAd
 * wrapping the current connector, or an EmptyAdUnit for any other outcome, including exceptions.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TapjoyAdLoader implements AdSourceLoader {

	private static final Logger logger = LoggerFactory.getLogger(TapjoyAdLoader.class);
	/**
	 * Static and shared by all loaders; entries are added under the set's own monitor, and weak
	 * references let controllers be collected.
	 */
	public static Set<WeakReference<TapjoyAdController>> controllers = new HashSet<WeakReference<TapjoyAdController>>();
	private final PromiseProvider adSettings;
	private String sdkKey;
	public TapjoyAdController controller;
	private final Context context;
	private final AdContext adContext;
	private static final Object lock = new Object();
	/**
	 * Static, so one activity is shared by every loader; setActivity writes it and loadAd reads it
	 * when attaching.
	 */
	private static Activity currentActivity;

	public TapjoyAdLoader(Context context, AdContext adContext, PromiseProvider adSettings) {
		super();
		this.adSettings = adSettings;
		this.context = context;
		this.adContext = adContext;
	}

	private String placementName;
	
	/**
	 * Only records the activity. A load already polling keeps whatever it read before its loop, so
	 * a later value reaches a controller only on the next loadAd.
	 */
	public static synchronized void setActivity(Activity activity) {
		logger.debug("setActivity " + activity);
		synchronized (lock) {
			TapjoyAdLoader.currentActivity = activity;
		}
	}
	
	/**
	 * Turns "a=1;b=2" into {a=1, b=2}. Pieces without '=' are skipped and a later duplicate key
	 * overwrites an earlier one. For "a=b=c" the value is "b=c", and for "a=" it is "".
	 */
	private static Map<String, String> parseParams(String params) {
		logger.info("parsing params " + params);
		HashMap<String, String> toReturn = new HashMap<String, String>();
		// Trailing empty pieces are dropped by split, so "a=1;" gives one entry. A null string
		// throws here, and loadAd turns that into an empty result.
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
			// Blocks until the settings promise completes; a failed get or a parse error lands in
			// the catch below.
			Map<String, String> fromServer = parseParams(adSettings.getPromise().get().getParams());
			sdkKey = fromServer.get("TAPJOY_SDK_KEY");
			placementName = fromServer.get("TAPJOY_PLACEMENT_NAME");
			
			// parseBoolean is true only for "true" in any case, so a missing key or any other text
			// means false.
			boolean forceFailure = fromServer.containsKey("TAPJOY_BUNK") ? Boolean.parseBoolean(fromServer.get("TAPJOY_BUNK")) : false;
			boolean loggingEnabled = fromServer.containsKey("TAPJOY_LOGS") ? Boolean.parseBoolean(fromServer.get("TAPJOY_LOGS")) : false;
			
			logger.debug("TAPJOY SDK KEY = " + sdkKey);
			
			// The default minimum is 10. Example: on a device with SDK_INT 9 the load is skipped;
			// a non-numeric value throws NumberFormatException and ends in an empty result.
			String apiLvL = fromServer.get("SKIP_VERSIONS_LESS_THAN");
			if(apiLvL == null){
				apiLvL = "10";
			}
			int apiLvLInt = Integer.parseInt(apiLvL);
			if (Build.VERSION.SDK_INT < apiLvLInt) {
				logger.debug("skipping: " + apiLvL);
				return new EmptyAdUnit() {
				};
			}
			
			// Only the key is required; a missing placement name is passed on as null.
			if(sdkKey == null){
				logger.debug("no sdkKey: " + sdkKey);
				return new EmptyAdUnit() {
				};
			}
			
			// Only these three ad types are loaded; every other type falls to default and returns
			// an empty unit.
			switch (type) {
			case STATIC_INTERSTITIAL:
			case VIDEO_TABLET:
			case VIDEO:
				logger.debug("interstitial");
				if (controller == null) {
					// Rewardable is true for VIDEO and VIDEO_TABLET only. The controller is built
					// once per loader, so later loads keep the first key, placement and parameters
					// even if the server values change.
					controller = new TapjoyAdController(context, sdkKey, placementName, type.equals(AdType.VIDEO) || type.equals(AdType.VIDEO_TABLET), fromServer, forceFailure, loggingEnabled);
					synchronized (controllers) {
						controllers.add(new WeakReference<TapjoyAdController>(controller));
					}
				}
				// Destroying first is required because createConnector does nothing while a
				// connector exists; each load therefore polls a fresh connector.
				controller.destroyConnector();
				controller.createConnector();
				logger.debug("attaching " + currentActivity);
				
				if(currentActivity != null){
					controller.setActivity(currentActivity);
				}
				
				StopWatch sw = new StopWatch();
				sw.start();
				
				// Failure is checked before readiness on each pass. The timeout is reread from
				// LOAD_TIMEOUT_MS each pass, defaulting to 3500 ms, which with 100 ms sleeps means
				// about 35 checks.
				while(true){
					logger.debug("tapjoy loop");
					if(controller != null){
						if(controller.hasFailed()){
							logger.debug("TAPJOY failed load");
							return new EmptyAdUnit() {
							};
						}
						if (controller.isContentReady()) {
							final FrameLayout layout = new FrameLayout(context);
							
							Mapper<Void, AdEvent> impressionCallback = new Mapper<Void, AdEvent>() {
								@Override
								public Void apply(AdEvent event) {
									return null;
								}
							};
							// Captured now, so the returned ad keeps this connector even if a
							// later load replaces the controller's one.
							final TapjoyConnector connector = controller.getConnector();
							
							logger.debug("TAPJOY loaded fine");
							return new TapjoyLoadedAd(System.currentTimeMillis(), impressionCallback,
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
											// Shows only if content is ready at the moment of the
											// call; otherwise the call returns without showing.
											if(connector != null){
												if(connector.isContentReady()){
													connector.showContent(activity);
												}
											}
											return null;
										}
							}, connector);
						}
					}
					
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						return new EmptyAdUnit() {
						};
					}
					{
						long timeout = fromServer.containsKey("LOAD_TIMEOUT_MS") ? Long.parseLong(fromServer.get("LOAD_TIMEOUT_MS")) : 3500;
						if (sw.getElapsedTime() > timeout) {
							break;
						}
					}
				}
				logger.debug("TAPJOY timing out");
				return new EmptyAdUnit() {
				};
			default:
				break;
			}
		} catch (Throwable e) {
			logger.error("failed to load hypermx ad " + e.getLocalizedMessage());
			logger.error("ERROR: " + e.getMessage(), e);
		}

		return new EmptyAdUnit() {
		};
	}
}
