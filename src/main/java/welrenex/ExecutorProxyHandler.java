/*
 * Answers calls on the proxy that LimitingExecutorServiceFactory builds. Executor.execute goes to
 * the limiter's submit with a NullMapper callback and then runs the follow-up pump on the caller's
 * thread; calls not matched are invoked reflectively on the wrapped service.
 */
package welrenex;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

final class ExecutorProxyHandler implements InvocationHandler {
    private ConcurrencyLimiter limiter;
    private Runnable followUp;
    private ExecutorService service;
    
    ExecutorProxyHandler(ConcurrencyLimiter limiter, Runnable runnable, ExecutorService service) {
        this.limiter = limiter;
        this.followUp = runnable;
        this.service = service;
    }
    
    public final Object invoke(Object proxy, Method method, Object[] args) throws IllegalAccessException, InvocationTargetException {
        Object returnVal;
        Class[] parameterTypes = method.getParameterTypes();
        
        // Only execute is declared on Executor; submit, invokeAll and shutdown are declared on
        // ExecutorService and fall through.
        if ((method.getDeclaringClass().equals(Executor.class)) && (parameterTypes.length == 1) && (parameterTypes[0].equals(Runnable.class))) {
            this.limiter.submit((Runnable) args[0], new NullMapper(this));
            this.followUp.run();
            returnVal = null;
        } else if ((method.getDeclaringClass().equals(LimitedExecutorService.class)) && (parameterTypes.length == 2) && (parameterTypes[0].equals(Runnable.class)) && (parameterTypes[1].equals(Mapper.class)) && (method.getReturnType().equals(Marker.class))) {
            returnVal = this.limiter.submitMarked((Runnable) args[0], (Mapper) args[1]);
            this.followUp.run();
        } else {
            // Exceptions thrown by the service arrive wrapped in InvocationTargetException, which
            // the proxy passes on as UndeclaredThrowableException, since ExecutorService methods
            // do not declare it.
            returnVal = method.invoke(this.service, args);
        }
        
        return returnVal;
    }
}
