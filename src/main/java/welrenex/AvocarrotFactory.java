/*
 * Builds one AvocarrotAdProvider from the ad context's Android context and hands it out as the
 * loader. The static setActivity forwards to AvocarrotAdProvider.notifyActivity, so it reaches the
 * shared listener set whichever factory instance exists.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AvocarrotFactory implements ConfigProvider {

	private static final Logger log = LoggerFactory
			.getLogger(AvocarrotFactory.class);
	private final Context context;
	private final AvocarrotAdProvider provider;
	private final AdContext adContext;
	private final PromiseProvider config;

	public AvocarrotFactory(AdContext adContext, PromiseProvider config,
			ExecutorService exec) {
		super();
		this.adContext = adContext;
		this.config = config;
		// Must be read before the provider is built, since the provider constructor receives it.
		this.context = adContext.getContext();
		provider = new AvocarrotAdProvider(context, adContext, config);
	}

	public static void setActivity(Activity activity) {
		AvocarrotAdProvider.notifyActivity(activity);
	}

	@Override
	public AdSourceLoader getLoader() {
		return provider;
	}

}
