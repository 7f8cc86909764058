package welrenex;

/**
 * Stops the loader's executor, interrupting tasks running on it.
 */
final class ShutdownTask implements Runnable {

    private AdLoader3 loader;

    ShutdownTask(AdLoader3 loader) {
        this.loader = loader;
    }

    @Override
    public final void run() {
        loader.loaderExecutor.shutdownNow();
    }

}
