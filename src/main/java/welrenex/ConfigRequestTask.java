/*
 * Queues an empty ResultHolder on the client's config runner, so the runner fetches config instead
 * of applying a given one.
 */
package welrenex;

final class ConfigRequestTask implements Runnable {

	private AdClientImpl adClient;

	ConfigRequestTask(AdClientImpl adClient) {
		this.adClient = adClient;
	}

	@Override
	public final void run() {
		adClient.configRunner.enqueue(new ResultHolder());
	}
}
