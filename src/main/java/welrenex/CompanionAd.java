/*
 * An immutable value object whose fields are set once in the constructor and read through getters.
 */
package welrenex;

import java.util.List;

/**
 * A VAST companion: the page shown beside or after the video, where a tap on it goes, the URLs
 * pinged on that tap, and its size in dp (null when not given).
 */
public class CompanionAd {

    private final String companionUrl;
    private final String clickThroughUrl;
    /**
     * The caller's list is stored as given, not copied, so later changes to it show through the
     * getter.
     */
    private final List<String> clickTrackingUrl;
    /**
     * Boxed so that a missing size can be null; callers must check before unboxing.
     */
    private final Integer width;
    private final Integer height;

    public CompanionAd(String companionUrl, String clickThroughUrl, List<String> clickTrackingUrl, Integer width,
            Integer height) {
        this.companionUrl = companionUrl;
        this.clickThroughUrl = clickThroughUrl;
        this.clickTrackingUrl = clickTrackingUrl;
        this.width = width;
        this.height = height;
    }

    public String getCompanionUrl() {
        return companionUrl;
    }

    public String getClickThroughUrl() {
        return clickThroughUrl;
    }

    public List<String> getClickTrackingUrl() {
        return clickTrackingUrl;
    }

    public Integer getWidth() {
        return width;
    }

    public Integer getHeight() {
        return height;
    }
}
