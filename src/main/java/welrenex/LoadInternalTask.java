/*
 * A Runnable that runs AdEngine.runLoadAd for one session and catches any Throwable, logging it so
 * a failed load never escapes to the executing thread.
 */
package welrenex;

import com.welrenex.postitial.AdEngine;

public final class LoadInternalTask implements Runnable {
	
	private AdEngine engine;
	private AdSession request;
	
	public LoadInternalTask(AdEngine engine, AdSession request) {
		this.engine = engine;
		this.request = request;
	}
	
	@Override
	public final void run() {
		AdEngine.getLogger().debug("running adClient loadInternal");
		try {
			AdEngine.runLoadAd(engine, request);
		} catch (Throwable e) {
			AdEngine.getLogger().error("ERROR:", e);
		}
	}
	
}
