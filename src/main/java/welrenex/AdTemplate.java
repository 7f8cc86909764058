/*
 * Serializable, immutable description of one ad template: a name, markup, an impression URL, and
 * header and macro maps.
 */
package welrenex;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public final class AdTemplate implements Serializable
{

    private static final long serialVersionUID = 8769973769685784054L;

    private final String markup;
    private final String impressionUrl;
    private final String name;
    private final Map<String, String> macros;
    private final Map<String, String> headers;

    public AdTemplate(final String name, final String markup,
            final String impressionUrl, final Map<String, String> headers,
            final Map<String, String> macros)
    {

        this.markup = markup;
        this.impressionUrl = impressionUrl;
        this.name = name;
        // Both maps are copied in and each getter returns a fresh copy, so no caller can change
        // the stored entries; a null map throws NullPointerException here.
        this.headers = new HashMap<String, String>(headers);
        this.macros = new HashMap<String, String>(macros);
    }

    public final String getName()
    {
        return name;
    }

    public final Map<String, String> getMacros()
    {
        return new HashMap<String, String>(macros);
    }

    public final Map<String, String> getHeaders()
    {
        return new HashMap<String, String>(headers);
    }

    public final String getMarkup()
    {
        return markup;
    }

    public final String getImpressionUrl()
    {
        return impressionUrl;
    }
}
