/*
 * A listener that, when loading gives up, schedules a CloseAdRunnable on AdEngine's shared
 * callbackThreads executor and passes itself so the runnable can reach the client and session.
 */
package welrenex;

import com.welrenex.postitial.AdEngine;

public final class EngineCallback implements LoadRequestListener {

	final AdClient client;
	final WeakAdSession session;
	
	
	public EngineCallback(AdEngine engine, AdClient client, WeakAdSession session) {
		this.client = client;
		this.session = session;
	}

	@Override
	public final void onGiveUp() {
		AdEngine.callbackThreads.execute(new CloseAdRunnable(this));
	}
}
