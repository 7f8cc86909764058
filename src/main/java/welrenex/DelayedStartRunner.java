package welrenex;

final class DelayedStartRunner implements Runnable {

	private DelayedStartTask task;

	DelayedStartRunner(DelayedStartTask delayedStartTask) {
		this.task = delayedStartTask;
	}

	@Override
	public final void run() {
		// Shuts the client down on the thread pool with the original callback.
		AdClientImpl.shutdown(task.adClient, task.callback);
	}
}
