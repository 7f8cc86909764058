/*
 * Runs the debouncer's action with a null argument once the delay has passed.
 */
package welrenex;

final class DebounceCallbackTask implements Runnable {
	private DebounceTask task;

	DebounceCallbackTask(DebounceTask task) {
		this.task = task;
	}

	public final void run() {
		this.task.debouncer.action.apply(null);
	}
}
