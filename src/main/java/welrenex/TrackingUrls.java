/*
 * Collects impression and click tracking URLs from ad properties into two lists. Impression URLs
 * come from IMP_URL to IMP_URL4 and then IMPRESSION_URLS; click URLs come from CLICK_URL to
 * CLICK_URL4, each in that order. Each value may hold several URLs split by a delimiter, and
 * backslashes are stripped from each one.
 */
package welrenex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrackingUrls {
    private static final Logger logger = LoggerFactory.getLogger(TrackingUrls.class);

    private List<String> impressionUrls = new ArrayList<String>();
    private List<String> clickUrls = new ArrayList<String>();

    public TrackingUrls(Map<String, String> properties) {
        collectUrls(properties, "IMP_URL", impressionUrls);
        collectUrls(properties, "IMP_URL2", impressionUrls);
        collectUrls(properties, "IMP_URL3", impressionUrls);
        collectUrls(properties, "IMP_URL4", impressionUrls);
        collectUrls(properties, "IMPRESSION_URLS", impressionUrls);

        collectUrls(properties, "CLICK_URL", clickUrls);
        collectUrls(properties, "CLICK_URL2", clickUrls);
        collectUrls(properties, "CLICK_URL3", clickUrls);
        collectUrls(properties, "CLICK_URL4", clickUrls);
    }

    /**
     * Returns the live list, so changes by the caller show up in this object.
     */
    public List<String> getImpressionUrls() {
        return impressionUrls;
    }

    public void collectUrls(Map<String, String> properties, String key, List<String> urls) {
        String trackUrl = properties.get(key);
        logger.debug("AdSDK", "trackUrl = " + trackUrl);

        if (trackUrl != null) {
            if (trackUrl.contains("__DELIMITER__")) {
                String[] trackUrls = trackUrl.split("__DELIMITER__");
                // A value holding only the delimiter splits into zero parts and adds nothing.
                if (trackUrls.length > 0) {
                    for (String url : trackUrls) {
                        logger.debug("AdSDK", "tracking urls size = " + trackUrls.length + ", url = " + url);
                        urls.add(url.replaceAll("\\\\", ""));
                    }
                }
            } else {
                urls.add(trackUrl.replaceAll("\\\\", ""));
            }
        }
    }

    public List<String> getClickUrls() {
        return clickUrls;
    }
}
