/*
 * Holds Runnables until start(), then passes them and every later one straight to the executor;
 * both methods are synchronized, so no task slips between the check and the queue.
 */
package welrenex;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;

public class TaskRunner {

	/**
	 * Because this is a set, queued tasks run in no fixed order, and one instance submitted twice
	 * before start runs once.
	 */
	private final Set<Runnable> pending = new HashSet<Runnable>();
	private final Executor executor;
	private boolean started;

	public TaskRunner(Executor executor) {
		this.executor = executor;
	}

	public synchronized void submit(Runnable runnable) {
		if (!started) {
			pending.add(runnable);
			return;
		}
		executor.execute(runnable);
	}

	public synchronized void start() {
		started = true;
		for (Runnable r : pending) {
			executor.execute(r);
		}
		pending.clear();
	}

	public boolean isStarted() {
		return started;
	}

}
