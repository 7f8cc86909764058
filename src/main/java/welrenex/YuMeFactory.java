/*
 * Creates one YuMeAdProvider from the ad context's Android context and returns it as the loader.
 * Its static setActivity feeds YuMeAdProvider.notifyActivity, reaching every registered
 * ActivityAware whichever factory instance exists.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YuMeFactory implements ConfigProvider {

	private static final Logger log = LoggerFactory
			.getLogger(YuMeFactory.class);
	private final Context context;
	private final YuMeAdProvider provider;
	private final AdContext adContext;
	private final PromiseProvider config;
	
	public YuMeFactory(AdContext adContext,PromiseProvider config,ExecutorService exec) {
		super();	
		this.adContext=adContext;
		this.config=config;
		// Read before the provider is built, since the provider constructor takes it.
		this.context = adContext.getContext();
		provider = new YuMeAdProvider(context,adContext,config);
	}
	
	public static void setActivity(Activity activity) {
		YuMeAdProvider.notifyActivity(activity);
	}

	@Override
	public AdSourceLoader getLoader() {
		return provider;
	}
	
}
