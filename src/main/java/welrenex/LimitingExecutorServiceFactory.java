/*
 * create wires a limited executor: a ConcurrencyLimiter over workExecutor and concurrencyLimit,
 * with a SequenceCounter for ids, is fed by a LimitedWorkerLoop that occupies one dedicated thread
 * for as long as it loops. The returned proxy routes execute to the limiter and other calls to
 * executor.
 */
package welrenex;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LimitingExecutorServiceFactory {

    static final Logger logger = LoggerFactory.getLogger(LimitingExecutorServiceFactory.class);

    public static LimitedExecutorService create(ExecutorService executor, Executor workExecutor, int concurrencyLimit) {
        // A fresh single thread for each create call, wrapped so a Throwable from the loop is
        // logged.
        Executor loopExecutor = new SafeExecutor(Executors.newSingleThreadExecutor());
        SequenceCounter sequenceCounter = new SequenceCounter();
        ConcurrencyLimiter limiter = new ConcurrencyLimiter(workExecutor, concurrencyLimit, sequenceCounter);
        LimiterPumpTask pump = new LimiterPumpTask(limiter);
        LimitedWorkerLoop loop = new LimitedWorkerLoop(pump, limiter, executor);
        loopExecutor.execute(loop);
        ClassLoader cl = LimitedExecutorService.class.getClassLoader();
        InvocationHandler handler = new ExecutorProxyHandler(limiter, pump, executor);
        // The proxy implements LimitedExecutorService, and through it ExecutorService and
        // Executor.
        return (LimitedExecutorService) Proxy.newProxyInstance(cl, new Class[]{LimitedExecutorService.class}, handler);
    }

}
