package welrenex;

/**
 * Thrown by WaterfallLoader.load when the config list is empty.
 */
public final class AdLoadException extends Exception {

    public AdLoadException(String message) {
        super(message);
    }

}
