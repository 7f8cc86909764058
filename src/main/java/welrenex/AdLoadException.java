package welrenex;

/**
 * Thrown by AdLoader4.load when the config list is empty.
 */
public final class AdLoadException extends Exception {

    public AdLoadException(String message) {
        super(message);
    }

}
