/*
 * Records chance-check skips per source in the client's store, keyed by source id, and tells which
 * percentage state a source is in. The store write runs on the executor, off the calling thread,
 * while the id of the last skipped source is kept in memory for this tracker.
 */
package welrenex;

import java.io.Serializable;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks the chance checks of one load. A source is in STATE_ONE (its first percentage applies)
 * until a check skips it, and in STATE_TWO (its subsequent percentage) from then on; the client's
 * store keeps that across loads. A skip also leaves the source out of the load, and is its
 * termination.
 */
public final class AdTerminationTracker {

	private static final Logger logger = LoggerFactory.getLogger(AdTerminationTracker.class);

	private final Cache<String, Serializable> store;
	private final ExecutorService executor;
	private volatile int lastTermination;

	public AdTerminationTracker(ClientSettings settings, Cache<String, Serializable> store, ExecutorService executor) {
		this.store = store;
		this.executor = executor;
	}

	private static String key(AdConfig4 config) {
		// Example: source id 7 gives the key postitial-termination-skipped-7.
		return "postitial-termination-skipped-" + config.getId();
	}

	public int getState(AdConfig4 config) {
		try {
			// Only presence counts, so any stored value means STATE_TWO; a store failure falls
			// back to STATE_ONE.
			return store.get(key(config)) == null ? StateFlags.STATE_ONE : StateFlags.STATE_TWO;
		} catch (LoadException e) {
			logger.error("ERROR:", e);
			return StateFlags.STATE_ONE;
		}
	}

	public void markSkipped(final AdConfig4 config) {
		// Set before the write is queued, so getLastTermination shows the skip at once even though
		// the store is written later.
		lastTermination = config.getId();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					store.put(key(config), "true");
				} catch (LoadException e) {
					logger.error("ERROR:", e);
				}
			}
		});
	}

	/**
	 * The id of the last source that a check of this load skipped, or 0 when none was.
	 */
	public int getLastTermination() {
		return lastTermination;
	}
}
