/*
 * Runs one action and logs any Throwable through SafeExecutor's logger; the executor argument is
 * not stored.
 */
package welrenex;

final class SafeExecutorTask implements Runnable {
    private Runnable task;
    
    SafeExecutorTask(SafeExecutor safeExecutor, Runnable action) {
        task=action;
    }
    
    public final void run() {
        try {
            task.run();
        } catch (Throwable t) {
            SafeExecutor.logger.error("ERROR IN EXECUTOR ",t);
        }
    }
    
}
