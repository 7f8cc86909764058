/*
 * Lets callers reach an ad's view object without knowing its type.
 */
package welrenex;

/**
 * Holds an ad's view.
 */
public interface AdSource {
    Object getTarget();
}
