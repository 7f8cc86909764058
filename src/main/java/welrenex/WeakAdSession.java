/*
 * Each forwarding method fetches the session from the weak reference and, if it has been
 * collected, calls detach instead. detach hands the held ExecutorService to
 * AdEngine.shutdownThreads in a SessionShutdownTask and nulls the field, so only the first detach
 * posts a shutdown. After that getAdLoader answers null and getParams a new empty map.
 */
package welrenex;

import com.welrenex.postitial.AdEngine;
import com.welrenex.postitial.loader.LoadedAd;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * Wraps an AdSession through a weak reference so this wrapper does not keep it alive. Its ids and
 * event are copied at construction, so their getters still answer after the session is collected.
 */
public final class WeakAdSession implements AdSession {
    /**
     * Nulled by the first detach; this is the only state the wrapper changes.
     */
    private ExecutorService executor;
    private final WeakReference<AdSession> sessionRef;
    
    private final String sourceId;
    private final String appId;
    private final AdEvent event;
    
    /**
     * The session must be non-null, since its ids and event are read here.
     */
    public WeakAdSession(AdSession session,ExecutorService exec) {
        this.executor = exec;
        this.sourceId = session.getSourceId();
        this.appId = session.getAppId();
        this.event = session.getEvent();
        
        this.sessionRef = new WeakReference<>(session);
    }
    
    
    
    private void detach(){
        AdEngine.getLogger().debug("detached");
        
        ExecutorService delegate = this.executor;
        this.executor = null;
        // Skips posting when the executor was already handed off, so repeated detach calls post
        // nothing more.
        if(delegate!=null)AdEngine.shutdownThreads.execute(new SessionShutdownTask(this, delegate));
    }
    

    @Override
    public final void dispose(){
        // A live session is disposed directly and the executor stays held; detach runs only when
        // the session is gone.
        AdSession internal = this.sessionRef.get();
        
        AdEngine.getLogger().debug("weak adLoaded "+internal);
        if(internal!=null){
            internal.dispose();
            
        }else{
            detach();
        }
    }
    
    @Override
    public final void onAdLoaded(LoadedAd loadedAd) {
        AdSession internal = this.sessionRef.get();
        
        AdEngine.getLogger().debug("weak present "+internal);
        if(internal != null)
            internal.onAdLoaded(loadedAd);
        else
            detach();
    }
    
    @Override
    public final void onAdSkipped(AdLoadResult skipped) {
        AdSession internal = this.sessionRef.get();
        if(internal != null)
            internal.onAdSkipped(skipped);
        else
            detach();
    }
    
    @Override
    public final void onAdReady() {
        AdSession internal = this.sessionRef.get();
        if(internal != null)
            internal.onAdReady();
        else
            detach();
    }
    
    @Override
    public final void setAdLoader(SessionAdLoader loader) {
        AdSession internal = this.sessionRef.get();
        if(internal != null)
            internal.setAdLoader(loader);
        else
            detach();
    }
    
    
    @Override
    public final String getSourceId() {
        return sourceId;
    }
    
    @Override
    public final String getAppId() {
        return appId;
    }
    
    @Override
    public final AdEvent getEvent() {
        return event;
    }
    
    @Override
    public final SessionAdLoader getAdLoader() {
        AdSession internal = this.sessionRef.get();
        if(internal != null)
            return internal.getAdLoader();
        else
            detach();
        
        // Reached only after detach, when the session is gone.
        return null;
    }
    
    
    @Override
    public final void onNoAd() {
        AdSession internal = this.sessionRef.get();
        if(internal != null)
            internal.onNoAd();
        else
            detach();
    }
    
    
    @Override
    public final Map<String, String> getParams() {
        AdSession internal = this.sessionRef.get();
        Map<String, String> params;
        
        if(internal != null){
            AdEngine.getLogger().debug("getRequestUserData internal != null");
            
            params =  internal.getParams();
        }else{
            AdEngine.getLogger().debug("getRequestUserData onDetached");
            
            detach();
            // A fresh mutable map each time, so callers may add to it without affecting other
            // calls.
            params = new HashMap<>();
        }
        
        return params;
    }
    
}
