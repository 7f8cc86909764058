// Stand-in for the house-ad provider until the welrenex W3 area brings src/main/java/welrenex/HighlanderProvider.java into the build (then delete this folder; it lies outside its package folder only so that the build excludes of that file leave it in): it answers every request with no ad.
package welrenex;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public class HighlanderProvider implements AdConfig2 {

    /** Set by the house-ad config's DISABLE_YUME; the YuMe adapter drops its activity while true. */
    public static boolean yumeDisabled = false;

    public HighlanderProvider(AdContext adEnvironment, PromiseProvider configProvider, String buildId, int buildPi,
            ExecutorService executor) {
    }

    /** Parses "k1=v1;k2=v2"; a piece without '=' is skipped. */
    public static Map<String, String> parseParams(String s) {
        Map<String, String> ret = new HashMap<String, String>();
        for (String x : s.split(";")) {
            if (x.contains("=")) {
                String[] res = x.split("=");
                ret.put(res[0], res[1]);
            }
        }
        return ret;
    }

    @Override
    public AdResponse loadAd(AdType adType, Map<String, String> params) {
        return new EmptyAdUnit() {
        };
    }
}
