/*
 * Immutable holder of three URL strings that AdConfigParser.parse builds after stripping
 * backslashes; the getters return them as stored, with no checks.
 */
package welrenex;

/**
 * What a video ad's properties describe: its video, where a tap goes, and the image shown after the
 * video (each null when not given).
 */
public class AdConfig {

    /**
     * Never null when built by AdConfigParser, which returns no config without it.
     */
    private final String videoUrl;
    private final String clickUrl;
    private final String imageUrl;

    public AdConfig(String videoUrl, String clickUrl, String imageUrl) {
        this.videoUrl = videoUrl;
        this.clickUrl = clickUrl;
        this.imageUrl = imageUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
