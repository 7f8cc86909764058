package welrenex;

/**
 * Scheduled when no usable ad was loaded. It calls the session's onNoAd.
 */
final class ReloadRunnable implements Runnable {

    private LoaderCallback owner;

    ReloadRunnable(LoaderCallback l) {
        owner = l;
    }

    @Override
    public final void run() {
        owner.session.onNoAd();
    }
}
