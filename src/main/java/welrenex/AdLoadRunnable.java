/*
 * Runs one AdResult's load with the given listener, catching and logging an AdException so it
 * never escapes the thread that runs it.
 */
package welrenex;

final class AdLoadRunnable implements Runnable {
    private SolicitListener callback;
    private AdResult ad;

    /**
     * The provider argument is not stored.
     */
    AdLoadRunnable(HighlanderProvider provider, AdResult ad,
            SolicitListener callback) {
        this.ad = ad;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            ad.load(callback);
        } catch (AdException e) {
            HighlanderProvider.logger.error("ERROR creating ad ", e);
        }
    }

}
