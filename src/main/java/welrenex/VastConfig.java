/*
 * Holds what VastParser extracted. The URL fields are null when the document has no matching
 * element, and the lists and the map are kept as passed, not copied. getTrackingUrls and
 * getCloseTrackingUrl never return null, whatever events the document lacks.
 */
package welrenex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What a VAST document says: the video to stream, or the audio to play with an image; where a tap
 * goes and the URLs pinged on it; the impression URLs; the tracking URLs of the playback events
 * (close among them); and the companion ad, if any.
 */
public class VastConfig {

    /**
     * In VastParser's output, this is the first MediaFile whose type starts with video/, or null
     * when there is none.
     */
    private final String streamUrl;
    private final String mediaUrl;
    /**
     * In VastParser's output, this is the StaticResource of the first NonLinear element, shown
     * with the audio in mediaUrl.
     */
    private final String imageUrl;
    private final String clickThroughUrl;
    private final List<String> clickTrackingUrl;
    private final List<String> impressions;
    /**
     * Keyed by the Tracking element's event attribute exactly as written, so lookups are
     * case-sensitive.
     */
    private final Map<String, List<String>> trackingUrls;
    private final CompanionAd companionAd;

    public VastConfig(String streamUrl, String mediaUrl, String imageUrl, String clickThroughUrl,
            List<String> clickTrackingUrl, List<String> impressions, Map<String, List<String>> trackingUrls,
            CompanionAd companionAd) {
        this.streamUrl = streamUrl;
        this.mediaUrl = mediaUrl;
        this.imageUrl = imageUrl;
        this.clickThroughUrl = clickThroughUrl;
        this.clickTrackingUrl = clickTrackingUrl;
        this.impressions = impressions;
        this.trackingUrls = trackingUrls;
        this.companionAd = companionAd;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getClickThroughUrl() {
        return clickThroughUrl;
    }

    public List<String> getClickTrackingUrl() {
        return clickTrackingUrl;
    }

    public List<String> getImpressions() {
        return impressions;
    }

    /**
     * The URLs tracking the playback event (start, firstQuartile, midpoint, thirdQuartile,
     * complete, close, ...); empty when none.
     */
    public List<String> getTrackingUrls(String event) {
        List<String> urls = trackingUrls.get(event);
        // A missing event gives a new empty list, so callers can iterate without a null check;
        // adding to that list changes nothing that is stored.
        return urls == null ? new ArrayList<String>() : urls;
    }

    /**
     * The URLs tracking the close of the ad (close and closeLinear).
     */
    public List<String> getCloseTrackingUrl() {
        // The close list is copied first so that addAll leaves the stored list alone. Example:
        // close [a] and closeLinear [b] give [a, b].
        List<String> urls = new ArrayList<String>(getTrackingUrls("close"));
        urls.addAll(getTrackingUrls("closeLinear"));
        return urls;
    }

    public CompanionAd getCompanionAd() {
        return companionAd;
    }
}
