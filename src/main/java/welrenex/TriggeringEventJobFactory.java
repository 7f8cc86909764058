package welrenex;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns a RequestedEvent into a LogRecord. Its only criterion is the event's launch type, and it
 * also holds the event's sequence, a UTC timestamp and this build's id and number.
 */
public class TriggeringEventJobFactory implements JobBuilder<Event> {

    private static final Logger log = LoggerFactory.getLogger(TriggeringEventJobFactory.class);
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

    public TriggeringEventJobFactory() {
        // Each factory has its own formats, as a DateFormat must not be shared between threads;
        // the Z suffix in submit relies on their UTC.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public final LogRecord buildEvent(Event event) {
        // Any other Event type makes this cast throw ClassCastException.
        RequestedEvent requestedEvent = (RequestedEvent) event;
        log.info("Starting requested job");
        Date date = new Date(requestedEvent.getTime());
        // Date and time are formatted separately and then joined, giving for example
        // 1970-01-01T00:00:00Z for a time of 0 ms.
        String timeStamp = dateFormat.format(date) + "T" + timeFormat.format(date) + "Z";
        List<KeyValuePair> criterions = new ArrayList<KeyValuePair>();
        criterions.add(new KeyValuePair("AdTriggeringEventId", String.valueOf(requestedEvent.getLaunchType())));
        // Unlike RetrievedJobFactory, the last two fields come from AdStats rather than from the
        // event.
        return new LogRecord(criterions, requestedEvent.getSequence(), timeStamp, 1, AdStats.getBuildId(), AdStats.getBuildNumber());
    }
}
