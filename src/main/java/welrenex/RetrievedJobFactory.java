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
 * Turns a RetrievedEvent into a LogRecord. The criteria are its partner source id, ad type, source
 * id and ad type priority list. The record also holds the event's sequence, a UTC timestamp, its
 * client version and its partner index.
 */
public class RetrievedJobFactory implements JobBuilder<Event> {

    private static final Logger log = LoggerFactory.getLogger(RetrievedJobFactory.class);
    private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private final DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

    public RetrievedJobFactory() {
        // Both formats are set to UTC, which makes the Z appended in buildEvent accurate.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public final LogRecord buildEvent(Event event) {
        // Any other Event type makes this cast throw ClassCastException.
        RetrievedEvent retrievedEvent = (RetrievedEvent) event;
        log.info("Starting retrieved job");
        Date date = new Date(retrievedEvent.getTime());
        // For example, a time of 0 ms gives 1970-01-01T00:00:00Z.
        String timeStamp = dateFormat.format(date) + "T" + timeFormat.format(date) + "Z";
        List<String> pending = new ArrayList<String>();
        List<KeyValuePair> criterions = new ArrayList<KeyValuePair>();
        criterions.add(new KeyValuePair("PartnerAdSourceId", String.valueOf(retrievedEvent.getTerminationType().getPartnerAdSourceId())));
        criterions.add(new KeyValuePair("AdTypeId", String.valueOf(retrievedEvent.getAdType())));
        criterions.add(new KeyValuePair("AdSourceId", String.valueOf(retrievedEvent.getSourceId())));
        criterions.add(new KeyValuePair("AdTypePriorityList", StringUtils.join(retrievedEvent.getTerminationType().getAdTypePriorities(), ",")));
        return new LogRecord(criterions, retrievedEvent.getSequence(), timeStamp, 20, retrievedEvent.getClientVersion(),
                retrievedEvent.getPartnerIndex());
    }
}
