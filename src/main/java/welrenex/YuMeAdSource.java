/*
 * Loads video ads through one process-wide YuMeAdController kept in static fields and shared by
 * every instance. loadAd reads the domain and config id from the provider's params, creates and
 * initialises the controller, then polls every 100 ms until it reports an ad or the load timeout
 * passes. The returned YuMeAd shows nothing by itself: its impression mapper starts a retry loop
 * on the layout that shows the ad once the SDK confirms one. setActivity feeds the current
 * activity to the controller, or tears it down through the executor when the source is globally
 * disabled.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YuMeAdSource implements AdSourceLoader {
	private static boolean initialized= false;
	
    private static final Logger LOG = LoggerFactory.getLogger(YuMeAdSource.class);
    /**
     * Guards activity and controller access in setActivity and the availability checks of the show
     * loop.
     */
    private static final Object lock = new Object();
    public static YuMeAdController controller;
    private static Activity activity;
    private final AdContext adContext;
    private final PromiseProvider adConfig;
    private final Context context;
    private static String domain;
    private static String configId;
    /**
     * Used only for the teardown in setActivity's disabled branch.
     */
    private static final Executor executor = new SafeExecutor(Executors.newSingleThreadExecutor());
    
    public YuMeAdSource(Context context, AdContext adContext, PromiseProvider adConfig) {
		this.adConfig = adConfig;
    	this.context = context;
		this.adContext = adContext;
	}
    private static boolean paused;
    
    
    public static synchronized void setActivity(Activity activity) {
		LOG.debug("YuMe setting activity " + paused + " " + initialized+activity);
		// When disabled, the stored activity is dropped and the controller is destroyed and nulled
		// as a queued task instead of on the caller's thread.
		if(HighlanderProvider.yumeDisabled){
			LOG.debug("disable yume");
			YuMeAdSource.activity =null;
			executor.execute(new Runnable() {
				
				@Override
				public void run() {
					if(controller!=null){
						controller.destroy();
						controller = null;
					}
				}
			});
			return;
		}
		synchronized(lock){
			// Stored even when no controller exists yet, so loadAd can apply it right after
			// creating one.
			YuMeAdSource.activity = activity;
		
			if(activity!=null&&controller!=null){

				controller.setActivity(activity);
			}else{
				LOG.debug("YuMe activity null");
				if(controller!=null){
					controller.clearActivity();
				}
			}
		}
	}

    /**
     * Turns "a=1;b=2" into {a=1, b=2}. Segments without "=" are skipped, and a repeated key keeps
     * its last value. For "a=1=2" the value is "1=2", and for "a=" it is "". Null params throw,
     * and loadAd turns that into an empty ad unit.
     */
    private static Map<String, String> parseParams(String params) {
		LOG.info("parsing params " + params);
        Map<String,String> retVal = new HashMap<String,String>();
        String[] split = params.split(";");
        for (String s : split) {
            if (s.contains("=")) {
                String[] keyVal = s.split("=", 2);
                String key = keyVal[0];
                String value = keyVal[1];
                retVal.put(key, value);
                LOG.debug("key = " + key);
                LOG.debug("value = " + value);
            }
        }
        return retVal;
    }
	@Override
	public AdResponse loadAd(final AdType type, Map<String, String> properties) {
		try {
			// Any throwable from the promise, the parse or the steps below reaches the outer catch
			// and yields an empty ad unit.
			final Map<String, String> params = parseParams(adConfig.getPromise().get().getParams());
        	// Both values go into static fields, so each load overwrites what any other instance
        	// parsed last.
        	domain = params.get("YUME_DOMAIN");
            configId = params.get("YUME_CONFIG_ID");
            if(domain==null||configId==null){
            	LOG.debug("YuMe no domain or configID");
            	return new EmptyAdUnit(){};
            }
            // Created only on the first load; later loads reuse it with the domain and config id
            // it was built with.
            if(controller==null){
            	controller = new YuMeAdController(context, configId, domain);
            }
            // init is a no-op once a handler exists, so calling it on every load only retries a
            // failed construction.
            controller.init();
            if(activity!=null){
            	controller.setActivity(activity);
            }
            StopWatch sw = new StopWatch();
            sw.start();
            // Poll until the SDK reports an ad or the load timeout has passed
            while(!(controller!=null&&controller.isAdAvailable(false))){
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return new EmptyAdUnit(){};
				}
				// Without LOAD_TIMEOUT_MS the limit is 3500 ms, about 35 polls at 100 ms each; a
				// non-numeric value throws and ends in the outer catch.
				long timeTotal = 3500;
				if(params.containsKey("LOAD_TIMEOUT_MS")){
					timeTotal = Long.parseLong(params.get("LOAD_TIMEOUT_MS"));
				}
				if(sw.getElapsedTime()>timeTotal){
					return new EmptyAdUnit(){};
				}
            }
            final TouchFilterLayout layout = new TouchFilterLayout(context);
            // Runs on the ad's completion event and schedules the first show attempt one second
            // later on the layout's message queue.
            final Mapper<Void, AdEvent> mapper = new Mapper<Void, AdEvent>() {

                @Override
                public Void apply(final AdEvent input) {
		            final StopWatch sw = new StopWatch();
		            sw.start();
		            // Retries once a second until shown or five seconds have passed
		            final Runnable r = new Runnable() {
						@Override
						public void run() {
							boolean showAd=false;
							if(sw.getElapsedTime()>5000){
								return;
							}
							LOG.debug("attempting to show yume");
							try {
								// Interstitial events on the two video types always check;
								// anything else checks only when YUME_ALLOW_OTHER_SPOTS is exactly
								// "true". Passing true makes the SDK answer even before it has
								// reported an ad ready.
								if(input == AdEvent.INTERSTITIAL&&(AdType.VIDEO ==type||AdType.VIDEO_TABLET==type)){
					            	LOG.debug("YuMe permitted ad type");
									// Takes the class monitor before lock, the same order as the
									// synchronized static setActivity, so the two never hold them
									// crosswise.
									synchronized(YuMeAdSource.class){
										synchronized(lock){
											if(controller!=null){
												showAd = controller.isAdAvailable(true);
											}
										}
									}
								}else{
									if("true".equals(params.get("YUME_ALLOW_OTHER_SPOTS"))){
										synchronized(YuMeAdSource.class){
											synchronized(lock){
												if(controller!=null){															
													showAd = controller.isAdAvailable(true);
												}
											}
										}
									}
								}
								if(showAd){
									if(controller != null){
										controller.showAd(layout);
									}else{
										layout.postDelayed(this, 1000);
									}
								}else{
									layout.postDelayed(this, 1000);
								}
							} catch (Throwable e) {
				   				LOG.error("ERROR:", e);
							}
						}
					};
					layout.postDelayed(r, 1000);
					return null;

                }
            };
            LOG.debug("returning ad");
	       	   return new YuMeAd(System.currentTimeMillis(), mapper, new AdPresenter(adContext, layout), new HashMap<String, String>(params), new AdEventCallback() {
	
					@Override
					public void onShown() {
					}
	
					@Override
					public void onDismissed() {
					}
				});
            
            
           
		} catch (Throwable e) {
   				LOG.error("ERROR:", e);
       	   return new EmptyAdUnit(){};
		}
	}
}
