/*
 * Holds one NetworkChangeListener at a time. get creates it on first use and returns the same one
 * until set clears it.
 */
package welrenex;

import java.util.concurrent.ExecutorService;

final class NetworkProvider implements ValueReference<Ad> {

	final ExecutorService executorService;
	private Ad listener;
	final AdClientImpl adClient;

	NetworkProvider(AdClientImpl adClient, ExecutorService executorService) {
		this.adClient = adClient;
		this.executorService = executorService;
	}

	@Override
	public final Ad get() {
		if (listener == null) {
			AdClientImpl.logger.debug("running provide network");
			listener = new NetworkChangeListener(this);
		}
		return listener;
	}

	@Override
	public final void set(Ad value) {
		this.listener = null;
	}
}
