/*
 * A checked exception thrown by RequestRouter.requestConfig. Its only constructor takes a message
 * and a cause.
 */
package welrenex;

/**
 * The config server could not be asked or gave no usable answer.
 */
public class ServiceDAOException extends Exception {

    public ServiceDAOException(String message, Throwable cause) {
        super(message, cause);
    }
}
