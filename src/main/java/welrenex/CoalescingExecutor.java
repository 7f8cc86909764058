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
    
    public CoalescingExecutor(Executor executor) {
        this.delegate = executor;
        this.recent = new LinkedList<>();
    }
    
    final void dispatch(){
        if(recent.size() > 0){
            delegate.execute(new CoalescingDispatchTask(this));
        }
    }
    
    /**
     * Only a task that finds the queue empty posts a dispatch; the running dispatch posts the next
     * one when its task finishes, so one dispatch task is queued at a time.
     */
    public void execute(Runnable runnable) {
        synchronized(recent){
            if(recent.size() == 0){
                recent.add(runnable);
                dispatch();
            }else if(recent.size() == 1){
                recent.add(runnable);
            }else if(recent.size() == 2){
                recent.removeLast();
                recent.add(runnable);
            }
        }
    }
    
}
