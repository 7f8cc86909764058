package welrenex;

import java.util.List;
import java.util.Map;

/**
 * Resolves the config's provider and starts with the first entry of the config's delays, passing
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

			ConfigProvider providerInstance = (ConfigProvider) provider.load(config);
			AdSourceLoader adConfig = providerInstance.getLoader();
	
			List<Integer> delays = config.getAdTypePriorities();
	
			if (delays.size() > 0) {
				// Removes from the list returned by getDelays; empty yields NoAdResult.
				Integer first = delays.remove(0);
				task.result = WaterfallLoader.loadWithRetries(adConfig, first, config, delays, params);
				AdLoadTask.logger.info("ConcurrentAdLoad loaded ad 2 " + task.result);
			} else {
				task.result = new NoAdResult();
			}

		} catch (Throwable e) {
			AdLoadTask.logger.error("ERROR", e);
			task.result = new NoAdResult();
		}


	}

}
