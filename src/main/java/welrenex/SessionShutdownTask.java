/*
 * A Runnable that logs at info level and then calls shutdownNow on the executor it was given,
 * which tries to interrupt running tasks and drops the queued ones.
 */
package welrenex;

import com.welrenex.postitial.AdEngine;

import java.util.concurrent.ExecutorService;

/**
 * Calls shutdownNow on the given executor. The session argument is not kept.
 */
final class SessionShutdownTask implements Runnable {
	private ExecutorService executor;

	SessionShutdownTask(WeakAdSession session, ExecutorService exec) {
		this.executor = exec;
	}

	public final void run() {
		AdEngine.getLogger().info("SHUTTING DOWN NOW");
		this.executor.shutdownNow();
	}
}
