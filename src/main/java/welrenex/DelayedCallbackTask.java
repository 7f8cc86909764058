package welrenex;

/**
 * Cancels the loader after delayMs. An interrupt during the sleep leaves the loader uncancelled.
 */
final class DelayedCallbackTask implements Runnable {

    private AdLoader3 loader;
    private long delayMs;

    DelayedCallbackTask(AdLoader3 loader, long delayMs) {
        this.loader = loader;
        this.delayMs = delayMs;
    }

    @Override
    public final void run() {
        try {
            Thread.sleep(delayMs);
            loader.cancel(true);
        } catch (InterruptedException e) {
            AdLoader3.logger.warn("interrupted 1", e);
        }
    }

}
