/*
 * Runs one configuration's load on an executor thread and writes the outcome into the shared
 * AdLoadTask's result field instead of returning it. The provider comes from a raw ValueSource.
 * The first priority code is tried, and the remaining codes go to WaterfallLoader.loadWithRetries
 * as retries.
 */
package welrenex;

import java.util.List;
import java.util.Map;

/**
 * Resolves the config's provider and starts with the first of the config's ad type codes, passing
 * the rest as retries. Any throwable becomes NoAdResult, so the poll stops waiting on this task
 * early.
 */
@SuppressWarnings("rawtypes") 
final class SourceLoadRunnable implements Runnable {
	
	private AdLoadTask task;
	private ValueSource provider;
	private AdConfig4 config;
	private Map params;

	SourceLoadRunnable(AdLoadTask task, ValueSource provider,
                    AdConfig4 config, Map params) {
		this.task = task;
		this.provider = provider;
		this.config = config;
		this.params = params;
	}

    @SuppressWarnings("unchecked")
	@Override
	public final void run() {
		
		try {

			// The raw result is cast to ConfigProvider; a wrong type throws ClassCastException,
			// which the catch below turns into NoAdResult.
			ConfigProvider providerInstance = (ConfigProvider) provider.load(config);
			AdSourceLoader loader = providerInstance.getLoader();
	
			List<Integer> typeCodes = config.getAdTypePriorities();
	
			if (typeCodes.size() > 0) {
				// Removes from the list returned by getAdTypePriorities; empty yields NoAdResult.
				Integer typeCode = typeCodes.remove(0);
				// Example: priorities [3, 1, 2] try code 3 first, with [1, 2] as the retries.
				task.result = WaterfallLoader.loadWithRetries(loader, typeCode, config, typeCodes, params);
				AdLoadTask.logger.info("ConcurrentAdLoad loaded ad 2 " + task.result);
			} else {
				task.result = new NoAdResult();
			}

		} catch (Throwable e) {
			AdLoadTask.logger.error("ERROR", e);
			// Every path through run sets task.result, so it is never left unchanged after this
			// task has run.
			task.result = new NoAdResult();
		}


	}

}
