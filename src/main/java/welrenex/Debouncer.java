/*
 * trigger starts a round only when none is running and the condition reads true; it then sets the
 * condition false, marks running and posts a DebounceTask, which waits delayMillis and posts the
 * action. Triggers during a round return at once. With the default AlwaysTrueSupplier the set is
 * ignored, so each trigger after a round ends starts another; with another ValueReference no round
 * starts until something sets it true again.
 */
package welrenex;

import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Debouncer {
    static final Logger logger = LoggerFactory.getLogger(Debouncer.class);
    final Executor executor;
    final long delayMillis;
    private final ValueReference<Boolean> condition;
    final Object lock = new Object();
    final Mapper<Object, Object> action;
    boolean running = false;
    
    public Debouncer(Mapper<Object, Object> action, Executor executor, long delayMillis){
        this(action, executor, delayMillis, new AlwaysTrueSupplier());
    }
    
    public Debouncer(Mapper<Object, Object> action, Executor executor, long delayMillis, ValueReference<Boolean> condition) {
        this.condition = condition;
        this.action = action;
        this.executor = executor;
        this.delayMillis = delayMillis;
    }
    
    public synchronized void trigger(){
        if (this.running) return;
        try {
            synchronized (this.condition) {
                if (!this.condition.get().booleanValue()) return;
                this.condition.set(false);
                this.running = true;
                this.executor.execute(new DebounceTask(this));
            }
        } catch (LoadException e) {
            throw new RuntimeException("<Debouncer><2>, this shouldn't happen", e);
        }
    }
}
