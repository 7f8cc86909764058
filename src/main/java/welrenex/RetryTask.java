package welrenex;

/**
 * Fires the callback after the settings had ads disabled and fallback ran.
 */
final class RetryTask implements Runnable {

    private AdLoadAttemptRunnable attempt;

    RetryTask(AdLoadAttemptRunnable attempt) {
        this.attempt = attempt;
    }

    @Override
    public final void run() {
        attempt.callback.onComplete();
    }

}
