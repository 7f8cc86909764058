/*
 * A ServiceDAOException subtype that always carries both a message and the cause of the failed
 * read.
 */
package welrenex;

/**
 * The server answered, but its reply could not be read.
 */
public class InvalidResponseException extends ServiceDAOException {

    public InvalidResponseException(String message, Throwable cause) {
        super(message, cause);
    }
}
