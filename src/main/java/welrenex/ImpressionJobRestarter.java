/*
 * Waits two minutes and then starts the workers of the impression job pool again.
 */
package welrenex;

final class ImpressionJobRestarter implements Runnable {
	private RetryingLogRunner owner;

	ImpressionJobRestarter(RetryingLogRunner owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// wait two minutes before restarting the pool
		try {
			Thread.sleep(2 * 60000);
		} catch (InterruptedException e) {
			LogEventManager.log.error("<LogImpressionRunnerFactory><1>, ERROR:", e);
		}
		// An interrupted sleep is only logged, so the pool is restarted early rather than not at
		// all.
		LogEventManager.log.info("Restarting impression job pool.");
		owner.owner.runner.startWorkers(false);
	}
}
