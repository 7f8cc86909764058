/*
 * Holds an ad's string properties in a private map copied at construction, so later changes to the
 * caller's map do not reach it, and hands out fresh copies on request.
 */
package welrenex;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractAdProperties implements RenderEngine  {
    private final Map<String, String> properties;

    public AbstractAdProperties(Map<String, String> properties) {
        this.properties = new HashMap<String, String>(properties);
    }

    /**
     * Builds a new map each call, so callers may change the result without touching the stored
     * properties.
     */
    public Map<String, String> copyProperties() {
        Map<String, String> copy = new HashMap<String, String>(properties.size());
        for (String key : properties.keySet()) {
            copy.put(key, properties.get(key));
        }
        return copy;
    }
}
