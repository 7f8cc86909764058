/*
 * Ad schema pairing the engine and render type codes with a default AdTemplate and a map of extra
 * string values; extras are copied on the way in and out, while the template is shared by
 * reference.
 */
package welrenex;

import java.util.HashMap;
import java.util.Map;

public class DefaultAdSchema extends AdSchemaBase
{

    private static final long serialVersionUID = 6085880557202244195L;

    private final AdTemplate template;
    private final Map<String, String> extras;
    /**
     * Set only in the constructor; getRenderType returns it unchanged.
     */
    private int renderType;

    public DefaultAdSchema(final int eType, final int renderType, final AdTemplate defaultAdTemplate,
            final Map<String, String> informationExtras)
    {
        super(eType);

        this.renderType = renderType;
        this.template = defaultAdTemplate;
        this.extras = new HashMap<String, String>(informationExtras);
    }

    @Override
    public final int getRenderType()
    {
        return renderType;
    }

    public final AdTemplate getTemplate()
    {
        return template;
    }

    public final Map<String, String> getExtras()
    {
        return new HashMap<String, String>(extras);
    }

}
