/*
 * Sleeps delayMs and then calls the loader's cancel(true). An interrupt during the sleep logs a
 * warning and skips the cancel.
 */
package welrenex;

final class DelayedCallbackTask implements Runnable {

    private SessionAdLoader loader;
    private long delayMs;

    DelayedCallbackTask(SessionAdLoader loader, long delayMs) {
        this.loader = loader;
        this.delayMs = delayMs;
    }

    @Override
    public final void run() {
        try {
            Thread.sleep(delayMs);
            loader.cancel(true);
        } catch (InterruptedException e) {
            SessionAdLoader.logger.warn("interrupted 1", e);
        }
    }

}
