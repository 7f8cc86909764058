/*
 * Lazily holds one VungleAdController built from the ids, rewardable flag and extras given at
 * construction, and passes activity changes and availability checks to it. load builds it only
 * when none exists and the holder is not disabled, then hands over any activity set earlier;
 * release clears and drops it so a later load builds a fresh one.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YuMeAdHolder {
	private static final Logger LOG = LoggerFactory.getLogger(YuMeAdHolder.class);    
    private boolean disabled;
    private final boolean rewardable;
    private final String appId;
    private final String placementId;
    private final Context context;
    private final Map<String, String> extras;
    public VungleAdController adController;
    private Activity activity;
    
    /**
     * False while no controller is loaded, so a released holder never reports an init failure.
     */
    public boolean isInitFailed(){
    	return adController!=null?adController.isInitFailed():false;
    }
    public VungleAdController getController(){
        return adController;
    }
    public YuMeAdHolder(Context ctx, String appId, String placementId, boolean rewardable, Map<String, String> extras){
        super();
        this.context=ctx;
        this.appId=appId;
        this.rewardable=rewardable;
        this.extras=extras;
        this.placementId=placementId;
    }
    public synchronized void load(){
        if(adController==null&&!disabled){
            adController=new VungleAdController(context, appId, placementId, rewardable, extras);
            if(activity!=null){
                adController.setActivity(activity);
            }
        }
    }
    public synchronized void release(){
        if(adController!=null){
            adController.clear();
            adController=null;
        }
    }
    public synchronized void setActivity( Activity activity){
        // Stored even without a controller so a later load can apply it.
        this.activity=activity;
        if(adController!=null){
            adController.setActivity(activity);
        }
    }
    public synchronized void clearActivity(){
        this.activity=null;
        if(adController!=null){
            adController.setActivity(null);
        }
    }
    public synchronized boolean isLoaded(){
        // Also false with no controller, so callers may ask before load.
        return adController==null?false:adController.isAdAvailable();
    }
    public interface AdCallback{
        void onStarted();
        void onEnded(boolean finishedFine);
    }
}
