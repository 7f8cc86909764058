/*
 * Starts at most one pending runnable, taken from the head, while fewer than maxRunning run, and
 * runs it outside the lock. Afterwards it leaves the running set and a new drain is posted, so the
 * next waiting task can start.
 */
package welrenex;

final class BoundedDrainTask implements Runnable {
	private BoundedExecutor owner;

	BoundedDrainTask(BoundedExecutor owner) {
		this.owner = owner;
	}

	public final void run() {
		Runnable runnable = null;
		synchronized (owner.running) {
			if ((owner.running.size() < owner.maxRunning) && (owner.pending.size() > 0)) {
				runnable = owner.pending.pop();
				owner.running.add(runnable);
			}
		}
		if (runnable != null) {
			try {
				runnable.run();
			} finally {
				synchronized (owner.running) {
					owner.running.remove(runnable);
				}
				this.owner.scheduleDrain();
			}
		}
	}
}
