/*
 * Serializable, final wrapper constructed from a map of AdConfig5 entries keyed by string.
 */
package welrenex;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public final class AdConfigMap implements Serializable
{

    private static final long serialVersionUID = -6827438601132953956L;

    public AdConfigMap(final Map<String, AdConfig5> configMap)
    {
        // the copy is made but not kept
        new HashMap<String, AdConfig5>(configMap);
    }

}
