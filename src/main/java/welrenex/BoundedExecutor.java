/*
 * Executor that limits concurrency: execute queues a runnable in pending and posts a
 * BoundedDrainTask to the delegate, and each drain starts one pending task only while fewer than
 * maxRunning are running. The running set's monitor guards both collections.
 */
package welrenex;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.Executor;

import org.slf4j.LoggerFactory;

public final class BoundedExecutor implements Executor {
    static{
        LoggerFactory.getLogger(CoalescingExecutor.class);
    }
    
    final Set<Runnable> running;
    final LinkedList<Runnable> pending;
    private final Executor delegate;
    final int maxRunning;
    private final int maxPending;
    
    final void scheduleDrain(){
        // When the running cap is reached a drain finds nothing to do; the drain posted after a
        // running task finishes picks the waiting work up.
        delegate.execute(new BoundedDrainTask(this));
    }
    
    public BoundedExecutor(Executor executor, int maxRunning, int maxPending) {
        this.running = new HashSet<>();
        this.pending = new LinkedList<>();
        this.delegate = executor;
        this.maxRunning = maxRunning;
        this.maxPending = maxPending;
    }
    
    /**
     * True while any task is running or still waiting.
     */
    public final boolean hasWork() {
        synchronized(this.running){
            return this.running.size() > 0 || this.pending.size() > 0;
        }
    }

    public final void execute(final Runnable runnable) {
        synchronized(this.running){
            // Example: maxPending 750 with 750 already waiting drops the new runnable silently and
            // posts no drain.
            if(pending.size() < this.maxPending){
                pending.add(runnable);
                scheduleDrain();
            }
        }
    }
}
