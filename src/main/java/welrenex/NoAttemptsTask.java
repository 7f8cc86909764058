/*
 * Calls the attempt's callback after the delay list ran out and NoAdResult was stored.
 */
package welrenex;

final class NoAttemptsTask implements Runnable {

    private AdLoadAttemptRunnable attempt;

    NoAttemptsTask(AdLoadAttemptRunnable attempt) {
        this.attempt = attempt;
    }

    @Override
    public final void run() {
        attempt.callback.onComplete();
    }

}
