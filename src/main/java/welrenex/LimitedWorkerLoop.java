/*
 * Loops on its own thread: runs the pump task, takes the next job from the limiter, submits a
 * LimitedCallable for it to the service and attaches the returned future to the job. Only an
 * InterruptedException ends the loop, and it is logged.
 */
package welrenex;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

final class LimitedWorkerLoop implements Runnable {
	final ConcurrencyLimiter limiter;
	private ExecutorService service;
	private Runnable task;

	LimitedWorkerLoop(Runnable task, ConcurrencyLimiter limiter, ExecutorService service) {
		this.task = task;
		this.limiter = limiter;
		this.service = service;
	}

	public final void run() {
		try {
			for (;;) {
				this.task.run();
				LimitedJob job = this.limiter.nextJob();
				Future<Void> future = this.service.submit(new LimitedCallable(this, job));
				this.limiter.attach(future, job);
			}
		} catch (InterruptedException e) {
			LimitingExecutorServiceFactory.logger.error("<LimitingExecutorServiceFactory><2>, FATAL ERROR:", e);
		}
	}
}
