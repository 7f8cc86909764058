/*
 * Calls shutdownNow on the loader executor, which drops queued tasks and tries to interrupt
 * running ones.
 */
package welrenex;

final class ShutdownTask implements Runnable {

    private SessionAdLoader loader;

    ShutdownTask(SessionAdLoader loader) {
        this.loader = loader;
    }

    @Override
    public final void run() {
        loader.loaderExecutor.shutdownNow();
    }

}
