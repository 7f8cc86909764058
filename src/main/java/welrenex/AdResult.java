/*
 * Base of schema-built ads: it keeps the properties map given at construction and leaves loading
 * and starting to subclasses.
 */
package welrenex;

import java.util.Map;

/**
 * A house ad made from a schema: the properties it was rendered from, and its engine, which loads
 * the ad's view and starts it once the ad is shown.
 */
public abstract class AdResult {

    private final Map<String, String> params;

    public AdResult(Map<String, String> params) {
        this.params = params;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public abstract void start();

    /**
     * Results are reported through the listener, though AdException may also be thrown.
     */
    public abstract void load(SolicitListener listener) throws AdException;
}
