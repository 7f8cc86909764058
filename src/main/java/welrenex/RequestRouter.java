/*
 * The client's two calls to the server: send uploads a batch of log records, and requestConfig
 * fetches the postitial config for one configured source.
 */
package welrenex;

/**
 * The client's way to the config and log server.
 */
public interface RequestRouter {

    /**
     * Sends one batch of log records; the reply's value is the device id the server knows.
     */
    NamedValue send(LogEventRequest request) throws InvalidResponseException, RequestFailedException;

    PostitialConfigResponse requestConfig(ConfiguredSource source) throws ServiceDAOException;
}
