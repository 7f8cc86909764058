package welrenex;

/**
 * Calls the holder's client, then its session, in that order.
 */
final class CloseAdRunnable implements Runnable {
    private EngineCallback holder;

    CloseAdRunnable(EngineCallback holder) {
        this.holder = holder;
    }

    @Override
    public final void run() {
        holder.client.start(null);
        holder.session.dispose();
    }

}
