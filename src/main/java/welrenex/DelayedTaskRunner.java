/*
 * Every task ends up on the executor; delayed tasks are first posted to the handler, which
 * forwards them once the delay has passed.
 */
package welrenex;

import android.os.Handler;

import java.util.concurrent.Executor;

/**
 * Runs tasks on the worker pool, at once or after a delay kept by the main thread's handler.
 */
public class DelayedTaskRunner {

    private final Executor executor;
    private final Handler handler;

    public DelayedTaskRunner(Executor executor, Handler handler) {
        this.executor = executor;
        this.handler = handler;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }

    public void execute(final Runnable task, long delayMillis) {
        // The handler does the waiting, so no executor thread is blocked; the delay counts from
        // this call.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                executor.execute(task);
            }
        }, delayMillis);
    }
}
