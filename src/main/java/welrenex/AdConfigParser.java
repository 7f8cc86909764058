/*
 * Turns a property map into an AdConfig, or gives none when the map names no video URL.
 */
package welrenex;

import java.util.Map;

/**
 * Reads a video ad's config from its properties: the video at URL_PROPERTY, the click URL at
 * CLICK_URL_PROPERTY and the image at MAIN_IMAGE_PROPERTY, with escaping backslashes removed.
 */
public final class AdConfigParser {

    private AdConfigParser() {
    }

    /**
     * The config, or null when the properties name no video.
     */
    public static AdConfig parse(Map<String, String> properties) {
        if (properties == null || properties.get("URL_PROPERTY") == null) {
            return null;
        }
        return new AdConfig(unescape(properties.get("URL_PROPERTY")), unescape(properties.get("CLICK_URL_PROPERTY")),
                unescape(properties.get("MAIN_IMAGE_PROPERTY")));
    }

    private static String unescape(String value) {
        return value == null ? null : value.replaceAll("\\\\", "");
    }
}
