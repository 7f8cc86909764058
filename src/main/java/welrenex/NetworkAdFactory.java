/*
 * Builds one AdMobProvider from the ad context's Android context and returns it from getLoader().
 * The static setActivity is independent of any instance and forwards the activity to
 * AdMobProvider.onActivityChanged.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkAdFactory implements ConfigProvider {

	private static final Logger log = LoggerFactory
			.getLogger(NetworkAdFactory.class);
	private final Context context;
	private final AdMobProvider provider;
	private final AdContext adContext;
	private final PromiseProvider config;
	
	public NetworkAdFactory(AdContext adContext,PromiseProvider config,ExecutorService exec) {
		super();	
		this.adContext=adContext;
		this.config=config;
		// Assigned before the provider is built, because the provider constructor takes it.
		this.context = adContext.getContext();
		provider = new AdMobProvider(context,adContext,config);
	}

	public static void setActivity(Activity activity) {
		AdMobProvider.onActivityChanged(activity);
	}

	@Override
	public AdSourceLoader getLoader() {
		return provider;
	}

}
