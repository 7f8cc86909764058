/*
 * Android Handler that catches and logs any Throwable raised while a message or posted Runnable is
 * dispatched, so it does not propagate into the Looper's loop. handleMessage gets the same guard
 * for direct calls.
 */
package welrenex;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SafeHandler extends Handler {
    private static final Logger logger = LoggerFactory.getLogger(SafeHandler.class);

    
    public SafeHandler(Looper looper) {
        super(looper);
    }
    
    /**
     * Binds to the Looper of the thread that constructs it.
     */
    public SafeHandler() {
        super();
    }
    
    @Override
    public void handleMessage(Message msg) {
        try{
            super.handleMessage(msg);
        }catch(Throwable t){
            logger.error("ERROR:", t);
        }
    }

    @Override
    public void dispatchMessage(Message msg) {
        try{
            super.dispatchMessage(msg);
        }catch(Throwable t){
            logger.error("ERROR:", t);
        }
    }
    
}
