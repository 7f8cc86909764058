/*
 * Accepts jobs into a shared queue and posts BatchDrainTask instances, each carrying this
 * processor and a partial flag, onto a BoundedExecutor that caps how many run at once and how many
 * wait. The queue's monitor guards every read and write of the queue, and posting happens while it
 * is held. Subclasses supply runPending, processBatch, onIdle and handleBatch. Clearing the
 * running flag stops further posting.
 */
package welrenex;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BatchProcessor<Job> {
    final static Logger logger = LoggerFactory.getLogger(BatchProcessor.class);
    
    private final int threadCount;
    private final int capacity;
    final int batchSize;
    final Queue<Job> queue;
    private final BoundedExecutor limiter;
    volatile boolean running = true;
    String name;
    final boolean waitForBatch;
    
    /**
     * Only queue and executor pass through; the rest become fixed values: one thread, capacity
     * 750, batch size 25, wait for full batches, name default.
     */
    public BatchProcessor(Queue<Job> queue, int maxThreadCount, int maxCapacity, int maxBatchSize, Executor executor, boolean trigger) {
        this(queue, 1, 750, 25, executor,true, "default");
    }
    
    public BatchProcessor(Queue<Job> queue, int maxThreadCount, int maxCapacity, int maxBatchSize, Executor executor, boolean trigger, String name){
        this.name=name;
        this.limiter = new BoundedExecutor(executor, maxThreadCount,  maxCapacity);
        this.threadCount = maxThreadCount;
        this.capacity = maxCapacity;
        this.batchSize = maxBatchSize;
        this.queue=queue;
        this.waitForBatch=trigger;
        startWorkers(false);
    }
    
    /**
     * Posts only when jobs are queued and running is set, and, with waitForBatch on, only when
     * partial is true or a full batch is queued. Example: batchSize 25 and 24 queued posts nothing
     * unless partial.
     */
    private void scheduleDrain(boolean partial) {
        synchronized(this.queue){
            if(!waitForBatch || partial || this.queue.size() >= this.batchSize)
                if(this.queue.size() > 0 && this.running) 
                    this.limiter.execute(new BatchDrainTask(this, partial));
        }
    }

    protected abstract void runPending();
    
    public void enqueue(Job work){
        synchronized(this.queue){
            // A job that arrives when capacity entries are already queued, or when capacity is
            // negative, is dropped without notice; a drain is still attempted.
            if(this.capacity >= 0 && this.queue.size() < this.capacity) {
                this.queue.add(work);
            }
            scheduleDrain(false);
        }
    }
    
    protected abstract void processBatch(List<Job> jobs)  throws BatchException;
    

    /**
     * Makes threadCount posting attempts under the same checks; passing true flushes a batch
     * smaller than batchSize.
     */
    public final void startWorkers(boolean partial) {
        for(int i = 0; i < this.threadCount; i++){
            scheduleDrain(partial);
        }
    }
    

    protected abstract void onIdle();
    

    protected abstract void handleBatch(List<Job> jobs);
    

    public final void setRunning(boolean val) {
        this.running = val;
    }
    

    public final boolean hasPending() {
        synchronized(this.queue){
            return this.queue.size() > 0;
        }
    }
    

    public final boolean isBusy() {
        synchronized(this.queue){
            return this.limiter.hasWork();
        }
    }
}
