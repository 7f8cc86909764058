/*
 * Parses the body into a DOM and reads values by tag name anywhere under the root, without
 * following the VAST nesting, so a tag in any ad or creative counts. Media files are picked by
 * MIME type prefix. Tracking events are grouped by event name, from the first Linear only. Text
 * values are trimmed, and blank ones count as absent. Any XML error, or a root element other than
 * VAST, gives null instead of an exception.
 */
package welrenex;

import android.content.Context;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads an inline VAST document: its first video media file is streamed, an audio one is played
 * with the image of its non-linear static resource; the linear part's click-through, click and
 * event trackers, the impressions, and the first companion (its iframe or static resource).
 */
public class VastParser {

    private static final Logger logger = LoggerFactory.getLogger(VastParser.class);

    /**
     * The document alone says what the ad is; the context and the ad's properties are not needed.
     */
    public VastParser(Context context, Map<String, String> properties) {
    }

    /**
     * The document's config, or null when it is no VAST document.
     */
    public VastConfig parse(String body) {
        Element vast;
        try {
            // A new factory with default settings is made on each call, and only the root element
            // is kept.
            vast = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(body))).getDocumentElement();
        } catch (ParserConfigurationException | SAXException | IOException e) {
            logger.error("not a VAST document", e);
            return null;
        }
        // The tag name is compared exactly, so a namespace prefix or a different case makes the
        // document count as not VAST.
        if (!"VAST".equals(vast.getTagName())) {
            logger.error("not a VAST document: " + vast.getTagName());
            return null;
        }
        String stream = null;
        String media = null;
        for (Element file : elements(vast, "MediaFile")) {
            String type = file.getAttribute("type");
            // The first video file and the first audio file win; later files of each kind, and
            // files of other types, are ignored. Example: audio/mp3, then video/mp4, then
            // video/webm give media = the mp3 and stream = the mp4.
            if (stream == null && type.startsWith("video/")) {
                stream = text(file);
            } else if (media == null && type.startsWith("audio/")) {
                media = text(file);
            }
        }
        Element linear = first(vast, "Linear");
        Map<String, List<String>> tracking = new HashMap<String, List<String>>();
        // Only trackers under the first Linear are read; without a Linear the map stays empty.
        for (Element event : linear == null ? new ArrayList<Element>() : elements(linear, "Tracking")) {
            if (!tracking.containsKey(event.getAttribute("event"))) {
                tracking.put(event.getAttribute("event"), new ArrayList<String>());
            }
            // Repeated events append in document order, so two start trackers give start a list of
            // two URLs.
            tracking.get(event.getAttribute("event")).add(text(event));
        }
        CompanionAd companionAd = null;
        Element companion = first(vast, "Companion");
        if (companion != null) {
            // IFrameResource is preferred; StaticResource is used only when the iframe is missing
            // or blank.
            String url = text(first(companion, "IFrameResource"));
            companionAd = new CompanionAd(url != null ? url : text(first(companion, "StaticResource")),
                    text(first(companion, "CompanionClickThrough")), texts(companion, "CompanionClickTracking"),
                    number(companion.getAttribute("width")), number(companion.getAttribute("height")));
        }
        Element nonLinear = first(vast, "NonLinear");
        // ClickThrough, ClickTracking and Impression are collected from the whole document, not
        // just from the linear part.
        return new VastConfig(stream, media, nonLinear == null ? null : text(first(nonLinear, "StaticResource")),
                text(first(vast, "ClickThrough")), texts(vast, "ClickTracking"), texts(vast, "Impression"), tracking,
                companionAd);
    }

    private static List<Element> elements(Element parent, String tag) {
        // getElementsByTagName searches all descendants in document order, not just the direct
        // children.
        NodeList nodes = parent.getElementsByTagName(tag);
        List<Element> list = new ArrayList<Element>();
        for (int i = 0; i < nodes.getLength(); i++) {
            list.add((Element) nodes.item(i));
        }
        return list;
    }

    private static Element first(Element parent, String tag) {
        List<Element> list = elements(parent, tag);
        return list.isEmpty() ? null : list.get(0);
    }

    private static String text(Element element) {
        // Returns the trimmed text, or null for a missing element or one with only whitespace, so
        // callers can treat null as absent.
        return element == null || element.getTextContent().trim().isEmpty() ? null : element.getTextContent().trim();
    }

    private static List<String> texts(Element parent, String tag) {
        List<String> list = new ArrayList<String>();
        for (Element element : elements(parent, tag)) {
            // Blank elements are dropped, so the list holds only non-empty trimmed strings.
            if (text(element) != null) {
                list.add(text(element));
            }
        }
        return list;
    }

    private static Integer number(String value) {
        try {
            // getAttribute returns an empty string for a missing attribute, which ends as null
            // here like any non-numeric value; " 300 " gives 300.
            return Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
