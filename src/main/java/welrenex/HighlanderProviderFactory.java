package welrenex;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds one HighlanderProvider from the SDK build id and build number. getConfig always returns
 * that same instance.
 */
public class HighlanderProviderFactory implements AdProvider {

    private final HighlanderProvider provider;
    private static final Logger blah = LoggerFactory.getLogger(HighlanderProviderFactory.class);

    public HighlanderProviderFactory(AdManager env, AdConfigProvider acp, ExecutorService exec) {
        provider = new HighlanderProvider(env, acp, getBuildId(), getBuildPi(), exec);
    }

    @Override
    public AdLoader2 getConfig() {

        return provider;
    }

    public String getBuildId() {
        return SdkVersion.getBuildId();
    }

    public int getBuildPi() {
        return SdkVersion.getBuildNumber();
    }


}
