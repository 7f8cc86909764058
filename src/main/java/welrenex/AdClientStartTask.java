/*
 * Registers a network-change listener with the ad context when run. The listener comes from the
 * reference, and a LoadException from getting it is logged rather than thrown.
 */
package welrenex;

final class AdClientStartTask implements Runnable {

	private final ValueReference<Ad> adReference;
	private final AdContext adContext;

	public AdClientStartTask(AdContext adContext, ValueReference<Ad> networkReference) {
		this.adReference = networkReference;
		this.adContext = adContext;
	}

	@Override
	public final void run() {
		try {
			Ad listener = adReference.get();
			adContext.registerNetworkListener(listener);
		} catch (LoadException e) {
			AdClientImpl.logger.error("<AdClient><2>, ERROR:", e);
		}
	}
}
