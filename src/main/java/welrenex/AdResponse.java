package welrenex;

/**
 * represents a response to a request for an ad 
 */
public interface AdResponse {
}
