/*
 * Wraps one task for SerialExecutor. The finally block hands control back through runNext even
 * when the task throws, so a failing task never stalls the tasks queued behind it.
 */
package welrenex;

/**
 * Runs one task of a SerialExecutor, then lets the executor start the next one.
 */
final class SerialTask implements Runnable {
    private final SerialExecutor owner;
    private final Runnable task;

    SerialTask(SerialExecutor owner, Runnable task) {
        this.owner = owner;
        this.task = task;
    }

    public final void run() {
        try {
            task.run();
        } finally {
            owner.runNext();
        }
    }
}
