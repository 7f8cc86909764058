package welrenex;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * House-ad schemas for the tests and the example, written for the stand-in ad server: each
 * template asks it for a unit's ad (the source's ZONE), and the script takes the ad's parts from
 * its JSON reply.
 */
public final class HouseAds {

    /** Script steps: ERROR_NO_ADS when the reply is empty (no fill); trackers and close URL. */
    public static final String[] NO_FILL_AND_TRACKERS = { "EXTRACT<-!->ERROR_NO_ADS<-!->^$<-!-><-!-><-!->%%SOLICIT_RESPONSE%%<-!-><-!->no fill<-!->0<-!->0",
            extract("IMP_URL", "imp"), extract("CLICK_URL", "clickTrack"), extract("CLOSE_URL", "close") };

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private HouseAds() {
    }

    /** A script step that takes the JSON field of the solicit reply into name. */
    public static String extract(String name, String field) {
        // The step reads from the %%SOLICIT_RESPONSE%% placeholder with the pattern "JSON:" plus
        // field. For example, extract("IMP_URL", "imp") stores the reply's imp field under
        // IMP_URL.
        return "EXTRACT<-!->" + name + "<-!->JSON:" + field + "<-!-><-!-><-!->%%SOLICIT_RESPONSE%%<-!-><-!-><-!->0<-!->0";
    }

    /** A script step that takes all of the value of from into name. */
    public static String whole(String name, String from) {
        // from is a placeholder name given without percent signs and wrapped here. For example,
        // whole("VAST_BODY", "SOLICIT_RESPONSE") copies all of %%SOLICIT_RESPONSE%% into
        // VAST_BODY.
        return "EXTRACT<-!->" + name + "<-!-><WHOLE_STRING><-!-><-!-><-!->%%" + from + "%%<-!-><-!-><-!->0<-!->0";
    }

    /**
     * A schema of the engine and render type whose template asks url (placeholders filled) and
     * runs the steps over the reply; extras are key, value pairs.
     */
    public static JSONObject schema(int engine, int render, String url, String[] steps, String... extras)
            throws JSONException {
        // Step numbers start at 1, so steps[0] becomes EXPRESSION:1 and is listed as EXECUTE:1.
        JSONObject macros = new JSONObject();
        StringBuilder identifiers = new StringBuilder();
        for (int i = 0; i < steps.length; i++) {
            macros.put("EXPRESSION:" + (i + 1), steps[i]);
            // Commas go only between entries, so three steps give "EXECUTE:1,EXECUTE:2,EXECUTE:3".
            identifiers.append(i == 0 ? "" : ",").append("EXECUTE:").append(i + 1);
        }
        JSONObject extraValues = new JSONObject();
        // extras must alternate key and value. An odd count makes extras[i + 1] run past the end
        // of the array.
        for (int i = 0; i < extras.length; i += 2) {
            extraValues.put(extras[i], extras[i + 1]);
        }
        // The template is named "ad", its markup is the URL with its placeholders still in it, and
        // its macros carry both the steps and SOLICIT_IDENTIFIERS.
        return new JSONObject().put("engineType", engine).put("renderType", render).put("extras", extraValues)
                .put("template", new JSONObject().put("name", "ad").put("markup", url)
                        .put("macros", macros.put("SOLICIT_IDENTIFIERS", identifiers)));
    }

    /** A solicited web view ad: the unit's HTML with its trackers and close URL. */
    public static JSONObject solicit(String server) throws JSONException {
        // Engine 1 with five steps: the no-fill check, three trackers, then the reply's html field
        // into WEBVIEW_CONTENT as EXECUTE:5.
        return schema(1, 4, server + "ad?unit=%%ZONE%%", steps(NO_FILL_AND_TRACKERS, extract("WEBVIEW_CONTENT", "html")),
                "SELECT_ENGINE_TYPE_URL_WEBVIEW", "true");
    }

    /** A solicited image ad: the unit's image, whose click goes to its click URL. */
    public static JSONObject image(String server) throws JSONException {
        // Six steps: the shared four, then image into URL_PROPERTY and click into CLICK_PROPERTY.
        return schema(1, 4, server + "ad?unit=%%ZONE%%", steps(NO_FILL_AND_TRACKERS, extract("URL_PROPERTY", "image"),
                extract("CLICK_PROPERTY", "click")), "SELECT_ENGINE_TYPE_IMAGE", "true");
    }

    /** A redirect ad: the solicit reply names the page (REDIRECT) whose markup is the ad. */
    public static JSONObject redirect(String server) throws JSONException {
        // The five solicit steps take EXPRESSION:1 to 5. The redirect step below is numbered 9, so
        // it cannot clash with them.
        JSONObject schema = schema(4, 4, server + "ad?unit=%%ZONE%%", steps(NO_FILL_AND_TRACKERS,
                extract("REDIRECT", "redirect")), "SELECT_ENGINE_TYPE_URL_WEBVIEW", "true");
        // The redirect step is listed only under REDIRECT_IDENTIFIERS, not SOLICIT_IDENTIFIERS,
        // because it copies the whole REDIRECT_RESPONSE into WEBVIEW_CONTENT. The lookups depend
        // on the "template" and "macros" layout that schema() builds.
        schema.getJSONObject("template").getJSONObject("macros").put("REDIRECT_IDENTIFIERS", "EXECUTE:9")
                .put("EXPRESSION:9", whole("WEBVIEW_CONTENT", "REDIRECT_RESPONSE"));
        return schema;
    }

    /** A JavaScript redirect ad: the unit's page decides, its impression tracker is the template's. */
    public static JSONObject javascript(String server, String... extras) throws JSONException {
        // Engine 3 with one step: the whole page reply becomes WEBVIEW_CONTENT. No no-fill step is
        // included, so no step here raises ERROR_NO_ADS.
        JSONObject schema = schema(3, 4, server + "page?unit=%%ZONE%%",
                new String[] { whole("WEBVIEW_CONTENT", "SOLICIT_RESPONSE") }, extras);
        // The impression tracker is fixed in the template rather than extracted from the reply.
        schema.getJSONObject("template").put("impressionUrl", server + "track/impression?unit=%%ZONE%%");
        return schema;
    }

    /** A solicited MRAID ad: the unit's markup is the creative. */
    public static JSONObject mraid(String server, String... extras) throws JSONException {
        // The MRAID flag pair goes first and the caller's extras follow it. Because the flag pair
        // has two entries, keys and values stay aligned.
        return schema(1, 4, server + "ad?unit=%%ZONE%%", steps(NO_FILL_AND_TRACKERS, extract("WEBVIEW_CONTENT", "html")),
                steps(new String[] { "SELECT_ENGINE_TYPE_MRAID", "true" }, extras));
    }

    /** A solicited VAST ad: the unit's VAST document is the ad's body. */
    public static JSONObject vast(String server, String... extras) throws JSONException {
        // Only the no-fill step from the shared set is used, with no tracker steps. The whole VAST
        // reply becomes VAST_BODY.
        return schema(1, 4, server + "vast?unit=%%ZONE%%", new String[] { NO_FILL_AND_TRACKERS[0],
                whole("VAST_BODY", "SOLICIT_RESPONSE") }, steps(new String[] { "SELECT_ENGINE_TYPE_VAST", "true" }, extras));
    }

    /** A solicited video ad for the engine SELECT_ENGINE_TYPE_engine picks: the unit's video, click URL and image. */
    public static JSONObject video(String server, String engine, String... extras) throws JSONException {
        // The engine name is appended to the flag key, so video(server, "X") sets
        // SELECT_ENGINE_TYPE_X to "true".
        return schema(1, 4, server + "ad?unit=%%ZONE%%", steps(NO_FILL_AND_TRACKERS, extract("URL_PROPERTY", "video"),
                extract("CLICK_URL_PROPERTY", "click"), extract("MAIN_IMAGE_PROPERTY", "image")),
                steps(new String[] { "SELECT_ENGINE_TYPE_" + engine, "true" }, extras));
    }

    /**
     * Concatenates the two arrays with first's entries ahead of more's. This order fixes which
     * EXECUTE number each step gets.
     */
    private static String[] steps(String[] first, String... more) {
        String[] all = new String[first.length + more.length];
        System.arraycopy(first, 0, all, 0, first.length);
        System.arraycopy(more, 0, all, first.length, more.length);
        return all;
    }
}
