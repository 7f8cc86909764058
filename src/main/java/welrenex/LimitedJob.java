/*
 * Holds a queued task's id, the task itself and the mapper for when it is done. The future starts
 * null and started starts false; both are non-final, package-visible fields that this class never
 * sets.
 */
package welrenex;

import java.util.concurrent.Future;

/**
 * A task queued on a ConcurrencyLimiter, with the mapper called once it has run and the Future it
 * runs under.
 */
final class LimitedJob implements Marker {
    final int id;
    private final Runnable task;
    final Mapper<?, ?> onDone;
    Future<Void> future;
    boolean started;

    LimitedJob(int id, Runnable task, Mapper<?, ?> onDone) {
        this.id = id;
        this.task = task;
        this.onDone = onDone;
    }

    Runnable getTask() {
        return task;
    }
}
