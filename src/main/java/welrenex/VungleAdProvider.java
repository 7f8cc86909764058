/*
 * Supplies the Vungle loader to the ad framework, taking the Context from the AdContext. The
 * static setActivity forwards to VungleAdLoader, so one stored activity serves all loaders.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VungleAdProvider implements ConfigProvider {

	private final PromiseProvider settings;
	private final AdContext adContext;
	private final VungleAdLoader loader;
	private final Context context;
	private static final Logger logger = LoggerFactory.getLogger(VungleAdProvider.class);

	public VungleAdProvider(AdContext adContext, PromiseProvider settings,
			ExecutorService es) {
		super();
		this.adContext = adContext;
		this.settings = settings;
		this.context = adContext.getContext();
		// One loader is built per provider, and getLoader always returns that same instance.
		this.loader = new VungleAdLoader(context, adContext, settings);
	}

	/**
	 * Static, so the activity reaches holders registered by every loader, not only this
	 * provider's.
	 */
	public static void setActivity(Activity activity) {
		VungleAdLoader.setActivity(activity);
	}

	@Override
	public AdSourceLoader getLoader() {
		return this.loader;
	}

}
