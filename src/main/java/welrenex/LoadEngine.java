/*
 * Works in two steps: load with a listener, which may throw AdException, then start.
 */
package welrenex;

/**
 * Loads an ad's view, reporting to a SolicitListener, and starts it once shown.
 */
public interface LoadEngine {
    void load(SolicitListener listener) throws AdException;

    void start();
}
