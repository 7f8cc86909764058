/*
 * Rebuilds the text in one regex pass, using appendReplacement for each placeholder and appendTail
 * for the rest; "Hi %%NAME%%" with NAME=Ann gives "Hi Ann".
 */
package welrenex;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills the placeholders of a text: each %%NAME%% becomes the value of NAME, or nothing when the
 * values have no NAME.
 */
public final class PlaceholderResolver {

    /**
     * Names may use letters, digits, underscore, colon, dot and hyphen only, so a placeholder such
     * as %%A B%% is left as it is.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("%%([A-Za-z0-9_:.-]+)%%");

    private PlaceholderResolver() {
    }

    public static String resolve(String text, Map<String, String> values) {
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuffer filled = new StringBuffer();
        while (matcher.find()) {
            String value = values.get(matcher.group(1));
            // quoteReplacement makes $ and \ in a value appear literally instead of acting as
            // group references.
            matcher.appendReplacement(filled, Matcher.quoteReplacement(value == null ? "" : value));
        }
        matcher.appendTail(filled);
        return filled.toString();
    }
}
