/*
 * Unchecked, so processBatch can throw it without declaring it; BatchDrainTask catches only this
 * type.
 */
package welrenex;

/**
 * A batch could not be processed; BatchDrainTask keeps its jobs queued.
 */
public class BatchException extends RuntimeException {

    public BatchException(String message) {
        super(message);
    }

    public BatchException(String message, Throwable cause) {
        super(message, cause);
    }
}
