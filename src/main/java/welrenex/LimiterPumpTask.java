/*
 * Runnable whose run calls the limiter's pump method.
 */
package welrenex;

final class LimiterPumpTask implements Runnable {
	private ConcurrencyLimiter limiter;

	LimiterPumpTask(ConcurrencyLimiter limiter) {
		this.limiter = limiter;
	}

	public final void run() {
		this.limiter.pump();
	}
}
