/*
 * Reacts to each network change by queuing a NetworkChangeTask on the provider's executor. The
 * connected flag is only logged.
 */
package welrenex;

final class NetworkChangeListener implements Ad {
	final NetworkProvider provider;

	NetworkChangeListener(NetworkProvider provider) {
		this.provider = provider;
	}

	@Override
	public final void onNetworkChanged(boolean connected) {
		AdClientImpl.logger.debug("TIMINGLOGS: onNetworkChanged: " + connected);
		try {
			provider.executorService.execute(new NetworkChangeTask(this));
		} catch (Throwable t) {
			AdClientImpl.logger.error("ERROR:", t);
		}
	}
}
