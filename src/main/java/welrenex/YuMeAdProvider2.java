package welrenex;

import android.app.Activity;
import android.content.Context;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YuMeAdProvider2  implements ConfigProvider {
	private static final Logger LOG = LoggerFactory.getLogger(YuMeAdProvider2.class);
    
    private final AdContext host;
	private final PromiseProvider config;
	private final YuMeAdSource adSource;
	private final Context context;
	
	public YuMeAdProvider2(AdContext host, PromiseProvider config, ExecutorService service) {

		this.host = host;
		this.config = config;
		context = host.getContext();
		adSource = new YuMeAdSource(context, host, config);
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
		return adSource;
	}
}
