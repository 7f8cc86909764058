/*
 * Runs one action and logs any Throwable through SafeExecutorService's logger; the service
 * argument is not stored.
 */
package welrenex;

final class SafeServiceTask implements Runnable {
    private Runnable task;
    
    SafeServiceTask(SafeExecutorService safeService, Runnable action) {
        task=action;
    }
    
    public final void run() {
        try {
            task.run();
        } catch (Throwable t) {
            SafeExecutorService.logger.error("ERROR IN EXECUTOR ",t);
        }
    }
    
}
