package welrenex;

import java.util.HashSet;
import java.util.Set;

/**
 * A config value in one of two forms. Raw-only: empty tag, zero counts, all flags false. Parsed:
 * rawResponse is null.
 */
public final class PostitialConfigResponse extends TaggedValue {

    private final String configVersion;
    private final String rawResponse;
    private final int adsPerDay;

    /**
     * Returns null for a response built by the parsed constructor.
     */
    public final String getRawResponse() {
        return rawResponse;
    }

    private final int interval;
    private final boolean adsEnabled;
    private final boolean logEventDisabled;
    private boolean richMediaEnabled;
    private final String assetsUrl;
    private final String homescreens;
    private final Set<AdConfig4> adSources = new HashSet<AdConfig4>();

    /**
     * Keeps only the raw text. Every other field gets an empty or zero default, never null.
     */
    public PostitialConfigResponse(String pRawResponse) {
        super("", "", "");
        rawResponse = pRawResponse;
        richMediaEnabled = false;
        adsPerDay = 0;
        interval = 0;
        adsEnabled = false;
        configVersion = "";
        logEventDisabled = false;
        assetsUrl = "";
        homescreens = "";
    }

    /**
     * A null configVersion throws NullPointerException. A null pAdSources also throws, from addAll.
     * The ad sources are copied, so later changes to pAdSources have no effect here.
     */
    public PostitialConfigResponse(String configVersion, int adsPerDay, int interval,
            boolean adsEnabled, String tag, String cv, String deviceId,
            Set<AdConfig4> pAdSources, boolean logEventDisabled, String assetsUrl,
            String homescreens, boolean richMediaEnabled) {
        super(tag, cv, deviceId);
        rawResponse = null;

        if (configVersion == null) {
            throw new NullPointerException(
                    "<PostitialconfigurationResponse><1>, PCFV cannot be null");
        }

        this.richMediaEnabled = richMediaEnabled;
        this.adsPerDay = adsPerDay;
        this.interval = interval;
        this.adsEnabled = adsEnabled;
        this.configVersion = configVersion;
        this.adSources.addAll(pAdSources);
        this.logEventDisabled = logEventDisabled;
        this.assetsUrl = assetsUrl;
        this.homescreens = homescreens;

    }

    public final String getAssetsUrl() {
        return assetsUrl;
    }

    public final String getHomescreens() {
        return homescreens;
    }

    /**
     * @return the configVersion
     */
    public final String getConfigVersion() {

        return configVersion;
    }

    /**
     * @return the logEventDisabled
     */
    public final boolean isLogEventDisabled() {
        return logEventDisabled;
    }

    /**
     * @return the adsPerDay
     */
    public final int getAdsPerDay() {
        return adsPerDay;
    }

    /**
     * @return the interval
     */
    public final int getInterval() {
        return interval;
    }

    /**
     * @return the adsEnabled
     */
    public final boolean isAdsEnabled() {
        return adsEnabled;
    }

    public final boolean isRichMediaEnabled() {
        return richMediaEnabled;
    }

    /**
     * @return the adSources
     */
    public final Set<AdConfig4> getAdSources() {
        // Returns a fresh copy, so callers cannot alter the internal set.
        return new HashSet<AdConfig4>(adSources);
    }

}
