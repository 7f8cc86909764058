/*
 * ExecutorService decorator that forwards every call to the delegate. Only execute wraps its
 * action in a SafeServiceTask to log a Throwable; submit, invokeAll and invokeAny pass tasks
 * unwrapped, and their failures surface through the returned futures as ExecutorService defines.
 */
package welrenex;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SafeExecutorService implements ExecutorService {
    static final Logger logger = LoggerFactory.getLogger(SafeExecutorService.class);
    private final ExecutorService delegate;

    public SafeExecutorService(ExecutorService delegate) {
        this.delegate = delegate;
    }

    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        return this.delegate.awaitTermination(timeout, unit);
    }

    /**
     * The wrapper catches and logs the Throwable, so it never reaches the delegate's worker
     * thread.
     */
    public void execute(Runnable action) {
        this.delegate.execute(new SafeServiceTask(this, action));
    }

    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks) throws InterruptedException {
        return this.delegate.invokeAll(tasks);
    }

    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit) throws InterruptedException {
        return this.delegate.invokeAll(tasks, timeout, unit);
    }

    public <T> T invokeAny(Collection<? extends Callable<T>> tasks) throws InterruptedException, ExecutionException {
        return this.delegate.invokeAny(tasks);
    }

    public <T> T invokeAny(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return this.delegate.invokeAny(tasks, timeout, unit);
    }

    public boolean isShutdown() {
        return this.delegate.isShutdown();
    }

    public boolean isTerminated() {
        return this.delegate.isTerminated();
    }

    public void shutdown() {
        logger.debug("never crashing shutdown called");
        this.delegate.shutdown();
    }

    /**
     * Actions queued through execute come back as their SafeServiceTask wrappers, not as the
     * runnables first passed in.
     */
    public List<Runnable> shutdownNow() {
        return this.delegate.shutdownNow();
    }

    /**
     * Unwrapped: a failure is not logged here and shows up as an ExecutionException from the
     * future's get.
     */
    public Future<?> submit(Runnable task) {
        return this.delegate.submit(task);
    }

    public <T> Future<T> submit(Runnable task, T result) {
        return this.delegate.submit(task, result);
    }

    public <T> Future<T> submit(Callable<T> task) {
        return this.delegate.submit(task);
    }
}
