/*
 * Tells the owner's session an ad is ready; LoaderCallback schedules it once an ad has loaded.
 */
package welrenex;

final class ConsumeRunnable implements Runnable {

    private LoaderCallback owner;

    ConsumeRunnable(LoaderCallback l) {
        owner = l;
    }

    @Override
    public final void run() {
        owner.session.onAdReady();
    }
}
