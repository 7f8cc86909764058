package welrenex;

import com.welrenex.postitial.AdEngine;

public final class EngineCallback implements LoadRequestListener {

	final AdClient context;
	final WeakAdSession config;
	
	
	public EngineCallback(AdEngine engine, AdClient context, WeakAdSession config) {
		this.context = context;
		this.config = config;
	}

	/**
	 * Does no work on the caller's thread; the close runs on the engine's callback threads.
	 */
	@Override
	public final void onRequest() {
		AdEngine.callbackThreads.execute(new CloseAdRunnable(this));
	}
}
