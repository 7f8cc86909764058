/*
 * Runs the owner's queued tasks one at a time and in order, each drain posting the next through
 * dispatch.
 */
package welrenex;

final class CoalescingDispatchTask implements Runnable {
    private CoalescingExecutor owner;
    
    CoalescingDispatchTask(CoalescingExecutor owner) {
        this.owner = owner;
    }
    
    public final void run() {
        Runnable runnable = null;
        synchronized (owner.recent) {
            // Peeks instead of removing, so the running task stays at the head and execute sees a
            // non-empty list and posts no second dispatch.
            if (owner.recent.size() != 0) runnable = owner.recent.getFirst();
        }
        if (runnable != null) {
            try {
                runnable.run();
            } finally {
                synchronized (owner.recent) {
                    owner.recent.removeFirst();
                    owner.dispatch();
                }
            }
        }
    }

}
