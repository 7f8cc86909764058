package welrenex;

import android.app.Activity;
import android.content.Context;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdProviderFactory implements AdProvider {
    private final static Logger log = LoggerFactory.getLogger(AdProviderFactory.class);
    private final AdConfigProvider config;
    private final AdRouter router;
    private final AdManager appContext;
    private final Context androidContext;

    /**
     * appContext must also be an AdContext, or the cast throws. The router is built once, here.
     */
    public AdProviderFactory(AdManager appContext, AdConfigProvider config, ExecutorService taskRunner) {
        this.appContext = appContext;
        this.config = config;
        this.androidContext = ((AdContext)this.appContext).getAndroidContext();
        this.router = new AdRouter(this.androidContext,this.appContext,config);
    }

    /**
     * Static, so one activity is shared by every factory and router.
     */
    public static void setActivity(Activity activity) {
        AdRouter.setActivity(activity);
    }

    @Override
    public AdLoader2 getConfig() {
        return router;
    }

}
