/*
 * Handler that catches every Throwable from dispatching and handling messages and logs it through
 * SLF4J, so a failing message or callback does not propagate out of the Looper.
 */
package welrenex;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainHandler extends Handler {

	private static final Logger LOG = LoggerFactory.getLogger(MainHandler.class);

	public MainHandler(Looper looper) {
		super(looper);
	}

	/**
	 * With no Looper argument, the handler binds to the calling thread's Looper.
	 */
	public MainHandler() {
	}
	
	@Override
	public void handleMessage(Message message) {
		try {
			super.handleMessage(message);
		} catch (Throwable t) {
			LOG.error("ERROR:", t);
		}
	}

	@Override
	public void dispatchMessage(Message message) {
		try {
			super.dispatchMessage(message);
		} catch (Throwable t) {
			LOG.error("ERROR:", t);
		}
	}
	

}
