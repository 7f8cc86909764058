/*
 * Starts the client only when it is not already started. If it is not also shutting down, it turns
 * on and starts the config and event runners and then starts the client's provider.
 */
package welrenex;

final class StartTask implements Runnable {
	private AdClientImpl adClient;

	StartTask(AdClientImpl adClient) {
		this.adClient = adClient;
	}

	@Override
	public final void run() {
		if (!adClient.started) {
			adClient.started = true;
			if (!adClient.stopping) {
				adClient.configRunner.setRunning(true);
				adClient.eventRunner.setRunning(true);
				adClient.configRunner.startWorkers(true);
				adClient.eventRunner.startWorkers(true);
				AdClientImpl.startProvider(adClient);
			} else {
				AdClientImpl.logger.debug("still shutting down");
			}
		} else {
			AdClientImpl.logger.debug("already running");
		}
	}
}
