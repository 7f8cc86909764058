/*
 * Owns at most one YuMeSdkHandler, created lazily by init, and forwards activity, listener, show
 * and availability calls to it, doing nothing while none exists. The last activity set is
 * remembered so a handler built later still receives it. SDK exceptions are logged and never
 * thrown to callers.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

import com.yume.android.sdk.YuMeException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YuMeAdController {
	private static final Logger LOG = LoggerFactory.getLogger(YuMeAdController.class);
	private final String adConfigId;
	private final Context context;
	private final String domain;
	private YuMeSdkHandler sdkHandler;
	private Activity activity;
	private boolean initDisabled;
	/**
	 * Goes through cancelAd, which also reports onEnded(true) to the listener before stopping.
	 */
	public void stopAd() {
		if(this.sdkHandler!=null){
			try {
				this.sdkHandler.cancelAd();
			} catch (YuMeException e) {
				LOG.error("ERROR:", e);
			}
		}
		
	}
	
	public YuMeAdController(Context ctx,String adConfigId, String domain) {
		this.context = ctx;
		this.adConfigId = adConfigId;
		this.domain = domain;

	}
	
	
	public synchronized void init(){
        // An existing handler or an earlier unsupported-API failure makes this a no-op; other
        // construction failures leave sdkHandler null, so the next call retries.
        if(sdkHandler==null&&!initDisabled){
			try {
				sdkHandler = new YuMeSdkHandler(context, domain, adConfigId, new Mapper<Void, Void>() {
					
					@Override
					public Void apply(Void input) {
						LOG.debug("INIT FAILED DISABLING");
						// Runs on the SDK's INIT_FAILED event; destroy stops the ad and detaches
						// the activity but keeps the handler in place.
						destroy();
						return null;
					}
				});
				if(activity!=null){
					sdkHandler.setActivity(activity);
				}
			} catch (UnsupportedApiException e) {
				LOG.error("ERROR:", e);
				initDisabled = true;
			} catch (YuMeException e) {
				LOG.error("ERROR:", e);
			} catch (YuMeInitException e) {
				LOG.error("ERROR:", e);
			}
			
        }
	}
	
	public synchronized void destroy(){
		if(sdkHandler!=null){
			try {
				sdkHandler.setActivity(null);
				sdkHandler.stopAd();
			} catch (YuMeException e) {
				LOG.error("ERROR:", e);
			}
		}
	}
	
	public synchronized void setActivity( Activity activity){
		this.activity = activity;	
		if(sdkHandler!=null){
			sdkHandler.setActivity(activity);
		}
	}
	
	public synchronized void clearActivity( ){
		activity = null;
		if(sdkHandler!=null){
			sdkHandler.setActivity(null);
		}
	}
	
	public synchronized void setListener( AdListener listener){
		if(sdkHandler!=null){
			sdkHandler.setListener(listener);
		}
	}
	
	public synchronized void showAd(FrameLayout layout){
		if(sdkHandler!=null){
			sdkHandler.showAd(layout);
		}
	}
	
	/**
	 * False both when no handler exists and when the SDK check throws.
	 */
	public synchronized boolean isAdAvailable(boolean proxiedRequest){
		if(sdkHandler!=null){
			try {
				return sdkHandler.isAdAvailable(proxiedRequest);
			} catch (YuMeException e) {
				LOG.error("ERROR:", e);
			}
		}
        return false;
	}
	public interface AdListener
	{
	    void onStarted() ;
	    void onEnded(boolean cancelled) ;
	    void onClicked() ;
	}
}
