/*
 * Runs one job that the worker loop submits: it asks the limiter to start the job, runs the job's
 * task if allowed, and calls finish after the task however it ends. Anything thrown is logged, so
 * call always returns null.
 */
package welrenex;

import java.util.concurrent.Callable;

final class LimitedCallable implements Callable<Void> {
    private LimitedWorkerLoop owner;
    private LimitedJob job;
    
    LimitedCallable(LimitedWorkerLoop owner, LimitedJob job) {
        this.owner = owner;
        this.job = job;
    }
    
    private Void runJob() {
        try {
            // When tryStart refuses, the task is skipped and finish is not called.
            if (this.owner.limiter.tryStart(this.job)) 
                try {
                    job.getTask().run();
                } catch (Throwable t) {
                    LimitingExecutorServiceFactory.logger.error("<LimitingExecutorServiceFactory><1>, ERROR:",t);
                }finally {
                    owner.limiter.finish(job);
                }
        } catch (Throwable t) {
            LimitingExecutorServiceFactory.logger.error("<LimitingExecutorServiceFactory><2>, ERROR:", t);
        }
        return null;
    }

    public final Void call() {
        return runJob();
    }
    
}
