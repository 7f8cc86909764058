/*
 * Extends the default schema with a second AdTemplate for the player, kept alongside the default
 * template and extras.
 */
package welrenex;

import java.util.Map;

public final class TemplatedAdSchema extends DefaultAdSchema
{

    private static final long serialVersionUID = -810190249358511153L;

    /**
     * Shared by reference like the default template; the constructor accepts null.
     */
    private final AdTemplate playerTemplate;

    public TemplatedAdSchema(final int eType, final int renderType,
            final AdTemplate defaultAdTemplate, final AdTemplate playerTemplate,
            final Map<String, String> informationExtras)
    {
        super(eType, renderType, defaultAdTemplate, informationExtras);

        this.playerTemplate = playerTemplate;
    }

    public final AdTemplate getPlayerTemplate()
    {
        return playerTemplate;
    }

}
