/*
 * Sends queued events to the server in batches. processBatch converts each event into a LogRecord
 * with the builder registered for its class, wraps all records in one LogEventRequest and sends it
 * through the RequestRouter. The response value is treated as a device id and stored in settings
 * when it differs from the id that was sent. Invalid responses are only logged, while a failed
 * request or any other throwable becomes a BatchException. handleBatch here only logs the batch
 * size, and RetryingLogRunner extends it.
 */
package welrenex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogEventBatchRunner extends BatchProcessor<Event> {
    private static final Logger log = LoggerFactory.getLogger(LogEventBatchRunner.class);

    public LogEventBatchRunner(
            final Executor executor,
            final Queue<Event> postitialJobs, final String apiKey, final RequestRouter client, final ClientSettings settings) {
        super(postitialJobs, 1, 750, 25, executor, true);
        this.settings = settings;
        this.apiKey = apiKey;
        this.client = client;
    }

    /**
     * Keyed by exact runtime class, one builder for each of the six classes EventJsonConverter can
     * decode, so each event restored from the cache has a builder.
     */
    private final Map<Class<? extends Event>, JobBuilder<?>> builders = new HashMap<Class<? extends Event>, JobBuilder<?>>();
    {
        builders.put(ImpressionEvent.class, new ImpressionJobFactory());
        builders.put(RequestedEvent.class, new TriggeringEventJobFactory());
        builders.put(RetrievedEvent.class, new RetrievedJobFactory());
        builders.put(SuitableEvent.class, new SuitableJobFactory());
        builders.put(TimeoutEvent.class, new TimeoutJobFactory());
        builders.put(BatchJob.class, new ClickedJobBuilder());
    }


    private final ClientSettings settings;
    private final String apiKey;

    private final RequestRouter client;

    @Override
    protected final void runPending() {

    }

    @Override
    protected final void processBatch(final List<Event> contents) {

        try {
            log.info("Starting batched jobs " + contents.size());

            List<LogRecord> events = new ArrayList<LogRecord>();

            for(Event evt : contents)
            {
                // The raw JobBuilder type lets any Event be passed to a builder declared for one
                // specific event class.
                JobBuilder builder = builders.get(evt.getClass());

                events.add(builder.buildEvent(evt));
            }

            log.info("log event made events " + events.size());

            // Configuration version, device id and build data are read when each batch is built,
            // so a device id changed by a previous batch is sent by the next.
            LogEventRequest req = new LogEventRequest
                    (settings.getConfigVersion(), events, apiKey, AdStats.getBuildNumber(), AdStats.getBuildId(), settings.getDeviceId(), "2");

            // The device id that was sent is kept so the reply can be compared against it.
            final String requestDeviceId = req.getDeviceId();

            final NamedValue resp = client.send(req);

            try
            {
                String deviceId = resp.getValue();
                // For example, if the request carried "a" and the server returns "b", settings
                // switch to "b"; an equal value leaves settings untouched.
                if (!deviceId.equals(requestDeviceId))
                {
                    settings.setDeviceId(deviceId);
                }
            }
            catch (NumberFormatException fe)
            {
                log.error("ERROR:", fe);
            }



            log.info("Log event response: " + resp);

        } catch (final InvalidResponseException exception) {
            log.error("<LogImpressionRunner><1>, Invalid response: ", exception);
        } catch (final RequestFailedException exception) {
            log.error("<LogImpressionRunner><2>, ERROR:", exception);
            throw new BatchException("<LogImpressionRunner><3>, ERROR");
        } catch (final Throwable exception) {
            // Every other throwable, including an error raised while building records, is wrapped
            // with its cause in a BatchException.
            throw new BatchException("<LogImpressionRunner><3>, ", exception);
        }
    }

    @Override
    protected final void onIdle() {

    }

    @Override
    protected void handleBatch(List<Event> contents) {
        log.error("Failed to send jobs " + contents.size());
    }

}
