/*
 * A Runnable that reads the processor's queue, running flag, waitForBatch, batchSize, name and
 * handlers directly. It locks the queue only while it picks and removes jobs, so processBatch runs
 * without the lock.
 */
package welrenex;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Drains a BatchProcessor's queue: takes up to batchSize jobs from its head and processes them,
 * batch after batch, while the processor runs. Processed jobs leave the queue; on a BatchException
 * the processor's handleBatch gets the batch, its jobs stay queued and the drain ends. Batches
 * smaller than batchSize are taken only when the processor does not wait for full batches or the
 * drain is partial. onIdle() runs when the drain ends.
 */
final class BatchDrainTask<Job> implements Runnable {
    private final BatchProcessor<Job> processor;
    private final boolean partial;

    BatchDrainTask(BatchProcessor<Job> processor, boolean partial) {
        this.processor = processor;
        this.partial = partial;
    }

    public final void run() {
        for (;;) {
            List<Job> batch = new ArrayList<Job>();
            synchronized (processor.queue) {
                // Both stop checks run on every round. Example: with batchSize 10 and 7 jobs
                // queued, a full drain of a waiting processor stops, but a partial drain takes all
                // 7.
                if (!processor.running
                        || (processor.waitForBatch && !partial && processor.queue.size() < processor.batchSize)) {
                    break;
                }
                Iterator<Job> jobs = processor.queue.iterator();
                while (jobs.hasNext() && batch.size() < processor.batchSize) {
                    batch.add(jobs.next());
                }
            }
            if (batch.isEmpty()) {
                break;
            }
            try {
                processor.processBatch(batch);
            } catch (BatchException e) {
                BatchProcessor.logger.error(processor.name + " batch failed", e);
                processor.handleBatch(batch);
                break;
            }
            // The batch was only copied, so after success the same number of head entries is
            // polled.
            synchronized (processor.queue) {
                for (int i = 0; i < batch.size(); i++) {
                    processor.queue.poll();
                }
            }
        }
        processor.onIdle();
    }
}
