package welrenex;

/**
 * Calls the holder's context, then its config, in that order.
 */
final class CloseAdRunnable implements Runnable {
    private EngineCallback holder;

    CloseAdRunnable(EngineCallback holder) {
        this.holder = holder;
    }

    @Override
    public final void run() {
        holder.context.start(null);
        holder.config.dispose();
    }

}
