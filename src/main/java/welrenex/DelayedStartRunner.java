package welrenex;

final class DelayedStartRunner implements Runnable {

	private DelayedStartTask task;

	DelayedStartRunner(DelayedStartTask delayedStartTask) {
		this.task = delayedStartTask;
	}

	@Override
	public final void run() {
		// Starts again on the thread pool with the original callback.
		task.adClient.start(task.callback);
	}
}
