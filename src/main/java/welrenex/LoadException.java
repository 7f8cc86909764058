/*
 * Has two constructors, with and without a cause, so a wrapper such as MemoryStore.decode can keep
 * the original IOException.
 */
package welrenex;

/**
 * Checked exception for values that cannot be loaded, stored or converted.
 */
public class LoadException extends Exception {

    public LoadException(String message) {
        super(message);
    }

    public LoadException(String message, Throwable cause) {
        super(message, cause);
    }
}
