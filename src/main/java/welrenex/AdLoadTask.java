package welrenex;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Submits one config's load at construction, and result() is polled for the outcome. The timer
 * starts before submit, so time waiting in the queue counts toward the timeout.
 */
public class AdLoadTask {
	
	final static Logger logger = LoggerFactory.getLogger(AdLoadTask.class);
	
	private final Future<?> future;
	private final StopWatch timer;
	private final long timeoutMs;
	private final Map<String, String> config;
	/**
	 * Written by SourceLoadRunnable on the pool thread; null while pending.
	 */
	volatile AdLoadResult result;

	public AdLoadTask(final AdContext deviceInfo,
			final AdConfig4 config,
			final ValueSource<AdConfig4, ConfigProvider> sources,
			final Map<String, String> userData,
			final ExecutorService pool) {
		
		this.config = HighlanderProvider.parseParams(config.getParams());
		timer = new StopWatch();
		timer.start();
		
		int platform = -1;
		String osType = deviceInfo.getOsName();
		if (osType != null && osType.equalsIgnoreCase("android")) {
			String version = deviceInfo.getOsVersion();
			if (version != null) {
				try {
					// A version that is not a plain integer leaves platform at -1, so the general
					// timeout applies.
					platform = Integer.parseInt(version);
				} catch (Exception exc) {
					exc.printStackTrace();
					platform = -1;
				}
			}
		}

		// Below 20, a dedicated key takes precedence over LOAD_TIMEOUT_MS, and 2500 ms is the
		// default. A non-numeric value throws from the constructor.
		if (platform != -1 && platform < 20) {
			if (this.config.containsKey("LOAD_TIMEOUT_KITKAT_BELOW_MS")) {
				timeoutMs = Long.parseLong(this.config.get("LOAD_TIMEOUT_KITKAT_BELOW_MS"));
			} else if (this.config.containsKey("LOAD_TIMEOUT_MS")){
				timeoutMs = Long.parseLong(this.config.get("LOAD_TIMEOUT_MS"));
			} else {
				timeoutMs = 2500;
			}	
		} else {
			if (this.config.containsKey("LOAD_TIMEOUT_MS")){
				timeoutMs = Long.parseLong(this.config.get("LOAD_TIMEOUT_MS"));
			} else {
				timeoutMs = 2500;
			}
		}
		
		future = pool.submit(new SourceLoadRunnable(this, sources, config, userData));
		
	}

	/**
	 * A timeout returns NoAdResult without storing it, so a late result still appears on later
	 * calls.
	 */
	public final AdLoadResult result() {
		
		if (result == null && timer.getElapsedTime() > timeoutMs) {
			return new NoAdResult();
		}
		
		return result;
	}

	public final void cancel() {
		future.cancel(true);
	}

}
