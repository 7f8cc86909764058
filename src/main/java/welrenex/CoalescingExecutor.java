package welrenex;

import java.util.LinkedList;
import java.util.concurrent.Executor;

import org.slf4j.LoggerFactory;

/**
 * Holds at most two tasks, the head and the newest. For example, if A is running when B and then C
 * arrive, C replaces B, so only A and C run.
 */
public class CoalescingExecutor implements Executor {
    static{
        LoggerFactory.getLogger(CoalescingExecutor.class);
    }
    private Executor delegate;
    LinkedList<Runnable> recent;
    
    final void dispatch(){
        if(recent.size() > 0){
            delegate.execute(new CoalescingDispatchTask(this));
        }
    }
    
    /**
     * Every accepted task also posts a dispatch, so several dispatch tasks can be queued at once.
     */
    public void execute(Runnable runnable) {
        synchronized(recent){
            if(recent.size() == 0){
                recent.add(runnable);
                dispatch();
            }else if(recent.size() == 1){
                recent.add(runnable);
                dispatch();
            }else if(recent.size() == 2){
                recent.removeLast();
                recent.add(runnable);
                dispatch();
            }
        }
    }
    
}
