/*
 * Supplies the ad source loader: the constructor builds one InMobiAdLoader from the app context's
 * Android context and the config, and getLoader returns that same instance on every call.
 * setActivity forwards to the loader's static activity. Until an activity is set there, loads
 * return only empty results.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdProviderFactory implements ConfigProvider {
    private final static Logger log = LoggerFactory.getLogger(AdProviderFactory.class);
    private final PromiseProvider config;
    private final InMobiAdLoader loader;
    private final AdContext appContext;
    private final Context androidContext;

    /**
     * The loader is built once, here.
     */
    public AdProviderFactory(AdContext appContext, PromiseProvider config, ExecutorService taskRunner) {
        this.appContext = appContext;
        this.config = config;
        this.androidContext = this.appContext.getContext();
        this.loader = new InMobiAdLoader(this.androidContext,this.appContext,config);
    }

    /**
     * Static, so one activity is shared by every factory and loader.
     */
    public static void setActivity(Activity activity) {
        InMobiAdLoader.setActivity(activity);
    }

    @Override
    public AdSourceLoader getLoader() {
        return loader;
    }

}
