/*
 * Calls the attempt's callback after a loaded or skipped result has been stored.
 */
package welrenex;

final class CompleteLoadedTask implements Runnable {

    private AdLoadAttemptRunnable attempt;

    CompleteLoadedTask(AdLoadAttemptRunnable attempt) {
        this.attempt = attempt;
    }

    @Override
    public final void run() {
        attempt.callback.onComplete();
    }

}
