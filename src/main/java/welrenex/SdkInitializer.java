/*
 * A static flag, guarded by the class lock, makes the start run once across all threads. The start
 * itself only logs the build id and number.
 */
package welrenex;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the SDK's one-time start before the first ad request.
 */
public final class SdkInitializer {

	private static final Logger logger = LoggerFactory.getLogger(SdkInitializer.class);
	private static boolean initialized;

	private SdkInitializer() {
	}

	/**
	 * The first call starts the SDK; later calls do nothing.
	 */
	public static synchronized void ensureInitialized() {
		if (!initialized) {
			// The flag is set before logging, so the start counts as done even if the log call
			// throws.
			initialized = true;
			logger.debug("SDK initialized, version " + AdStats.getBuildId() + "/" + AdStats.getBuildNumber());
		}
	}
}
