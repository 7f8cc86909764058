package welrenex;

import android.app.Activity;
import android.content.Context;

import com.yume.android.sdk.YuMeException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds at most one YuMeSdkHandler and remembers the last activity, so a delegate created later still gets
 * it. All methods lock the holder.
 */
public class SafeAdHolder{

	public interface LoadCallback {
	}

	private static final Logger log = LoggerFactory.getLogger(SafeAdHolder.class);
	private final Context context;
	private final String domainId;
	private final String configId;
	private boolean disabled;
	private YuMeSdkHandler delegate;
	private Activity activity;

	public SafeAdHolder(Context context, String domainId, String configId) {
		this.context = context;
		this.domainId = domainId;
		this.configId = configId;
	}

	public synchronized void initialize() throws YuMeInitException, UnsupportedApiException, YuMeException {
		// Repeat calls keep the existing delegate, and nothing is created once disabled is set.
		if (delegate != null || disabled) {
			return;
		}
		delegate = new YuMeSdkHandler(context, domainId, configId, new Mapper<Void, Void>() {

			@Override
			public Void apply(Void param) {
				// Runs when YuMeSdkHandler reports an init failure; disable() destroys the delegate,
				// clears it and keeps initialize() from creating another.
				log.debug("INIT FAILED DISABLING");
				disable();
				return null;
			}
		});

		if (activity != null) {
			delegate.setActivity(activity);
		}
	}

	public synchronized void disable() {
		disabled = true;
		if (delegate != null) {
			delegate.stopAdSafely();
			delegate = null;
		}

	}

	public synchronized void setActivity(Activity activity) {
		this.activity = activity;
		if (delegate != null) {
			delegate.setActivity(activity);
		}

	}

	public synchronized void clearActivity() {
		this.activity = null;
		if (delegate != null) {
			delegate.setActivity(null);
		}
	}

	public synchronized boolean isAvailable(boolean autoUpgrade) throws YuMeException {
		// False while no delegate exists.
		return delegate != null ? delegate.isAdAvailable(autoUpgrade) : false;
	}



}
