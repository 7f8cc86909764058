/*
 * Runs the client's network-change handling on an executor thread, reaching the client through the
 * listener's provider.
 */
package welrenex;

final class NetworkChangeTask implements Runnable {
	private NetworkChangeListener listener;

	NetworkChangeTask(NetworkChangeListener networkChangeListener) {
		this.listener = networkChangeListener;
	}

	@Override
	public final void run() {
		this.listener.provider.adClient.handleNetworkChange();
	}
}
