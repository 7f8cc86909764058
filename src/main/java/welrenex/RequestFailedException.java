/*
 * A checked exception that always carries both a message and the underlying cause of the failed
 * request.
 */
package welrenex;

/**
 * A request to the log server could not be sent or got no answer.
 */
public class RequestFailedException extends Exception {

    public RequestFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
