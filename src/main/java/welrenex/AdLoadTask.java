/*
 * Starts one source load on the given pool at construction and lets callers poll for it with a
 * per-config timeout. The timeout comes from the config params, and devices on Android API levels
 * below 20 can have their own value. The SourceLoadRunnable writes the volatile result field.
 * result() returns null while the load is pending and within the timeout, NoAdResult once the
 * timeout has passed, and otherwise the stored result.
 */
package welrenex;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdLoadTask {
	
	final static Logger logger = LoggerFactory.getLogger(AdLoadTask.class);
	
	private final Future<?> future;
	private final StopWatch timer;
	private final long timeoutMs;
	private final Map<String, String> params;
	/**
	 * Written by SourceLoadRunnable on the pool thread; null while pending.
	 */
	volatile AdLoadResult result;

	public AdLoadTask(final AdContext deviceInfo,
			final AdConfig4 config,
			final ValueSource<AdConfig4, ConfigProvider> sources,
			final Map<String, String> userData,
			final ExecutorService pool) {
		
		this.params = HighlanderProvider.parseParams(config.getParams());
		timer = new StopWatch();
		timer.start();
		
		// -1 stands for an unknown level, which covers non-Android devices, a null version and a
		// version that does not parse.
		int apiLevel = -1;
		String osType = deviceInfo.getOsName();
		if (osType != null && osType.equalsIgnoreCase("android")) {
			String version = deviceInfo.getOsVersion();
			if (version != null) {
				try {
					// A version that is not a plain integer leaves apiLevel at -1, so the general
					// timeout applies.
					apiLevel = Integer.parseInt(version);
				} catch (Exception exc) {
					exc.printStackTrace();
					apiLevel = -1;
				}
			}
		}

		// For example, version "19" gives level 19, which prefers LOAD_TIMEOUT_KITKAT_BELOW_MS,
		// then LOAD_TIMEOUT_MS, then 2500 ms.
		if (apiLevel != -1 && apiLevel < 20) {
			if (this.params.containsKey("LOAD_TIMEOUT_KITKAT_BELOW_MS")) {
				timeoutMs = Long.parseLong(this.params.get("LOAD_TIMEOUT_KITKAT_BELOW_MS"));
			} else if (this.params.containsKey("LOAD_TIMEOUT_MS")){
				timeoutMs = Long.parseLong(this.params.get("LOAD_TIMEOUT_MS"));
			} else {
				timeoutMs = 2500;
			}	
		} else {
			if (this.params.containsKey("LOAD_TIMEOUT_MS")){
				timeoutMs = Long.parseLong(this.params.get("LOAD_TIMEOUT_MS"));
			} else {
				timeoutMs = 2500;
			}
		}
		
		// The load is submitted last, after timeoutMs is set, because the runnable writes back
		// into this object.
		future = pool.submit(new SourceLoadRunnable(this, sources, config, userData));
		
	}

	public final AdLoadResult result() {
		
		// With a 2500 ms timeout, 3000 ms elapsed and no result, the caller gets NoAdResult, while
		// the future keeps running until cancel is called.
		if (result == null && timer.getElapsedTime() > timeoutMs) {
			return new NoAdResult();
		}
		
		return result;
	}

	public final void cancel() {
		future.cancel(true);
	}

}
