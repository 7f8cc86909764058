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
	private final AdContext source;
	private final PromiseProvider config;
	
	public YuMeFactory(AdContext source,PromiseProvider config,ExecutorService exec) {
		super();	
		this.source=source;
		this.config=config;
		this.context = source.getContext();
		provider = new YuMeAdProvider(context,source,config);
	}
	
	/**
	 * Static, so the activity reaches every listener registered with YuMeAdProvider.
	 */
	public static void setActivity(Activity activity) {
		YuMeAdProvider.notifyActivity(activity);
	}

	@Override
	public AdSourceLoader getLoader() {
		return provider;
	}
	
}
