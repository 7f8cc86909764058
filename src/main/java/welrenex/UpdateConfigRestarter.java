/*
 * Waits two minutes and then starts the workers of the factory's update runner again.
 */
package welrenex;

final class UpdateConfigRestarter implements Runnable {

	private PooledUpdateConfigRunner runner;

	UpdateConfigRestarter(PooledUpdateConfigRunner updateConfigRunner) {
		this.runner = updateConfigRunner;
	}

	@Override
	public final void run() {
		// wait two minutes before restarting the pool
		try {
			Thread.sleep(2 * 60000);
		} catch (InterruptedException e) {
			UpdateConfigRunnerFactory.log.error("<UpdateConfigRunnerFactory><1>, ERROR:", e);
		}
		// An interrupt only ends the wait early; the restart still happens.
		UpdateConfigRunnerFactory.log.info("Restarting update config job pool.");
		// The factory assigns this same pooled runner to updateRunner, so the restarter starts the
		// runner that scheduled it.
		runner.owner.updateRunner.startWorkers(false);
	}
}
