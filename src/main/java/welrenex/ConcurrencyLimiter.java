/*
 * Gives each queued job a sequence id from the SequenceCounter and makes every state change under
 * the limiter's monitor, with wait and notifyAll linking submitters, the worker loop and
 * finishers. A caller takes a job with nextJob, may record its Future with attach, claims it once
 * with tryStart, and calls finish once for each job it took so the running count comes back down.
 */
package welrenex;

import java.util.LinkedList;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

/**
 * Hands queued jobs, in submission order, to a worker loop, with at most limit of them running at
 * once: nextJob waits until a job is queued and a slot is free, finish frees the slot and calls
 * the job's mapper on the executor.
 */
final class ConcurrencyLimiter {
    private final Executor executor;
    private final int limit;
    private final SequenceCounter ids;
    private final LinkedList<LimitedJob> queued = new LinkedList<LimitedJob>();
    private int running;

    ConcurrencyLimiter(Executor executor, int limit, SequenceCounter ids) {
        this.executor = executor;
        this.limit = limit;
        this.ids = ids;
    }

    void submit(Runnable task, Mapper<?, ?> onDone) {
        submitMarked(task, onDone);
    }

    synchronized Marker submitMarked(Runnable task, Mapper<?, ?> onDone) {
        // The counter's value is cast to Integer, so the counter must give Integer values.
        LimitedJob job = new LimitedJob((Integer) ids.get(), task, onDone);
        queued.add(job);
        notifyAll();
        return job;
    }

    synchronized LimitedJob nextJob() throws InterruptedException {
        while (queued.isEmpty() || running >= limit) {
            wait();
        }
        // The slot is counted when the job is handed out, and finish gives it back.
        running++;
        return queued.removeFirst();
    }

    synchronized void attach(Future<Void> future, LimitedJob job) {
        job.future = future;
    }

    /**
     * False when the job has already been started.
     */
    synchronized boolean tryStart(LimitedJob job) {
        if (job.started) {
            return false;
        }
        job.started = true;
        return true;
    }

    void finish(final LimitedJob job) {
        synchronized (this) {
            running--;
            notifyAll();
        }
        // The mapper runs on the executor after the lock is released, so a slow mapper does not
        // block submit or nextJob.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                job.onDone.apply(null);
            }
        });
    }

    /**
     * Wakes the worker loop to look for a job.
     */
    synchronized void pump() {
        notifyAll();
    }
}
