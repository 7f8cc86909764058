/*
 * Executor decorator that wraps each action in a SafeExecutorTask, so a Throwable from the action
 * is logged instead of reaching the delegate's thread.
 */
package welrenex;

import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SafeExecutor implements Executor {
    /**
     * Shared with SafeExecutorTask, which logs through it.
     */
    public static final Logger logger = LoggerFactory.getLogger(SafeExecutor.class);
    private final Executor delegate;

    public SafeExecutor(Executor delegate) {
        this.delegate = delegate;
    }

    public void execute(Runnable action) {
        this.delegate.execute(new SafeExecutorTask(this, action));
    }
}
