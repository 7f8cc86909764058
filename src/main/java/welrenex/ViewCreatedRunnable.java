/*
 * Runs on the environment handler to attach a newly created ad view through the listener's
 * attacher; when the view is null, it only logs an error.
 */
package welrenex;

final class ViewCreatedRunnable implements Runnable {
    private VideoEventListener listener;
    private AdSource view;

    ViewCreatedRunnable(VideoEventListener listener, AdSource value) {
        this.listener = listener;
        view = value;
    }

    @Override
    public final void run() {
        HighlanderProvider.logger.debug("running create on main thread");

        if (view != null) {
            HighlanderProvider.logger.debug("created not null");
            // The second argument to attach is always null here.
            listener.attacher.attach(view, null);

        } else {
            HighlanderProvider.logger.error("refreshable view was null");
        }
    }
}
