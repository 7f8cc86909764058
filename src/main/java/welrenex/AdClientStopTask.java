/*
 * Unregisters the listener held by the reference from the ad context and then clears the
 * reference, logging each failure instead of throwing it.
 */
package welrenex;

final class AdClientStopTask implements Runnable {

	private final ValueReference<Ad> adReference;
	private final AdContext adContext;

	public AdClientStopTask(AdContext adContext, ValueReference<Ad> networkReference) {
		this.adReference = networkReference;
		this.adContext = adContext;
	}

	@Override
	public final void run() {
		try {
			try {
				Ad listener = adReference.get();
				adContext.unregisterNetworkListener(listener);
			} catch (IllegalArgumentException e) {
				AdClientImpl.logger.warn("<AdClient><3>, cant unregister", e);
			} catch (LoadException e) {
				AdClientImpl.logger.error("<AdClient><4>, ERROR:", e);
			}
		} finally {
			try {
				// This runs in finally, so the reference is cleared even when unregistering
				// failed. With NetworkProvider as the reference, the next get builds a new
				// listener.
				adReference.set(null);
			} catch (LoadException e) {
				AdClientImpl.logger.error("<AdClient><5>, ERROR:", e);
			}
		}

	}
}
