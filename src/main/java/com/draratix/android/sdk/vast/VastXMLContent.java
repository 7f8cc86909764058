package com.draratix.android.sdk.vast;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A parsed VAST tag: an inline ad (video file, duration, skip offset, click-through) or a wrapper
 * that points to the next tag, with the tracking pixels of either.
 */
public class VastXMLContent {
    /** The tag as downloaded. */
    public final String xmlString;
    /** The id of the offer the tag belongs to. */
    public final String offerId;

    private final String videoURL;
    private final String vastTagURI;
    private final String videoDuration;
    private final String clickThrough;
    private final String skipOffset;
    private final Map<String, List<String>> trackingPixels = new LinkedHashMap<>();

    /**
     * @throws SAXException when the text is no VAST document or holds neither a media file nor a
     *                      wrapper URI.
     */
    public VastXMLContent(String xmlString, String offerId) throws SAXException, IOException, ParserConfigurationException {
        this.xmlString = xmlString;
        this.offerId = offerId;
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xmlString))).getDocumentElement();
        if (!"VAST".equals(root.getTagName())) {
            throw new SAXException("Root element is " + root.getTagName() + ", not VAST");
        }
        vastTagURI = text(root, "VASTAdTagURI");
        videoURL = text(root, "MediaFile");
        videoDuration = text(root, "Duration");
        clickThrough = text(root, "ClickThrough");
        NodeList linear = root.getElementsByTagName("Linear");
        skipOffset = linear.getLength() > 0 && ((Element) linear.item(0)).hasAttribute("skipoffset")
                ? ((Element) linear.item(0)).getAttribute("skipoffset") : null;
        NodeList impressions = root.getElementsByTagName("Impression");
        for (int i = 0; i < impressions.getLength(); i++) {
            addPixel("impression", impressions.item(i).getTextContent().trim());
        }
        NodeList tracking = root.getElementsByTagName("Tracking");
        for (int i = 0; i < tracking.getLength(); i++) {
            Element pixel = (Element) tracking.item(i);
            addPixel(pixel.getAttribute("event"), pixel.getTextContent().trim());
        }
        if (vastTagURI == null && videoURL == null) {
            throw new SAXException("VAST tag has neither a MediaFile nor a VASTAdTagURI");
        }
    }

    private static String text(Element root, String tag) {
        NodeList nodes = root.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            String text = nodes.item(i).getTextContent().trim();
            if (!text.isEmpty()) {
                return text;
            }
        }
        return null;
    }

    private void addPixel(String event, String url) {
        if (url.isEmpty()) {
            return;
        }
        List<String> urls = trackingPixels.get(event);
        if (urls == null) {
            urls = new ArrayList<>();
            trackingPixels.put(event, urls);
        }
        urls.add(url);
    }

    public String getVideoURL() {
        return videoURL;
    }

    /**
     * @return the wrapper's URI of the next tag, or null for an inline ad.
     */
    public String getVastTagURI() {
        return vastTagURI;
    }

    public Map<String, List<String>> getTrackingPixels() {
        return trackingPixels;
    }

    public String getSkipOffset() {
        return skipOffset;
    }

    public String getVideoDuration() {
        return videoDuration;
    }

    public String getClickThrough() {
        return clickThrough;
    }
}
