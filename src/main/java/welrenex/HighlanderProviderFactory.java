/*
 * Gives ConfigProvider callers a single HighlanderProvider as their AdSourceLoader. Because the
 * provider is built in this constructor, creating the first factory also sets up the process-wide
 * schema cache.
 */
package welrenex;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds one HighlanderProvider from the SDK build id and build number. getLoader always returns
 * that same instance.
 */
public class HighlanderProviderFactory implements ConfigProvider {

    private final HighlanderProvider provider;
    private static final Logger logger = LoggerFactory.getLogger(HighlanderProviderFactory.class);

    public HighlanderProviderFactory(AdContext adContext, PromiseProvider configProvider, ExecutorService executor) {
        // getBuildId and getBuildPi are public and not final, so a subclass override runs here
        // before that subclass's own fields are set.
        provider = new HighlanderProvider(adContext, configProvider, getBuildId(), getBuildPi(), executor);
    }

    @Override
    public AdSourceLoader getLoader() {

        return provider;
    }

    public String getBuildId() {
        return AdStats.getBuildId();
    }

    public int getBuildPi() {
        return AdStats.getBuildNumber();
    }


}
