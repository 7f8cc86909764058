/*
 * Loads an ad for a schema type, reporting lifecycle events to a listener.
 */
package welrenex;

public interface AdRequestHandler<T extends AdSchema> {
    public AdResult load(T properties, AdViewListener listener) throws AdException;
}
