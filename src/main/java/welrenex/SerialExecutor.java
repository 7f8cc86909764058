/*
 * Runs actions one at a time and in order through the delegate. execute queues each action in a
 * SerialTask and starts it when nothing is current; runNext polls the next task and hands it to
 * the delegate.
 */
package welrenex;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Executor;

public class SerialExecutor implements Executor {
    private final Executor delegate;
    private final Queue<Runnable> queue = new LinkedList<>();
    /**
     * Always false, so execute queues every action, whether or not one is current.
     */
    private final boolean dropWhenBusy = false;
    private Runnable current;
    
    public SerialExecutor(Executor executor) {
        this.delegate = executor;
    }
    
    protected final synchronized void runNext() {
        // Becomes null when the queue is empty, so the next execute starts its action at once.
        this.current = queue.poll();
        if (this.current != null ) delegate.execute(current);
    }
    
    public synchronized void execute(Runnable action){
        if(!dropWhenBusy || this.current == null)this.queue.offer(new SerialTask(this, action));
        if(this.current == null) runNext();
    }
}
