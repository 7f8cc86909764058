/*
 * Provides a single YuMeAdSource as this ConfigProvider's loader, built once from the ad context,
 * its Android context and the promise provider.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YuMeAdSourceFactory  implements ConfigProvider {
	private static final Logger LOG = LoggerFactory.getLogger(YuMeAdSourceFactory.class);
    
    private final AdContext adContext;
	private final PromiseProvider config;
	private final YuMeAdSource adSource;
	private final Context context;
	
	public YuMeAdSourceFactory(AdContext adContext, PromiseProvider config, ExecutorService service) {

		this.adContext = adContext;
		this.config = config;
		// Assigned before the source is built, since the source takes it.
		context = adContext.getContext();
		adSource = new YuMeAdSource(context, adContext, config);
	}

	/**
	 * Forwards to static state in YuMeAdSource, so every provider instance sees the same activity.
	 */
	public static void setActivity(Activity activity) {
		LOG.debug("YuMe setActivity");
		YuMeAdSource.setActivity(activity);
	}

	@Override
	public AdSourceLoader getLoader() {
		// Returns the same instance on every call.
		return adSource;
	}
}
