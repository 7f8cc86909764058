/*
 * Builds the log record for an impression. It takes five named values from the event and its
 * termination type, then stamps the record with the event's sequence, UTC time, type id 2, client
 * version and partner index.
 */
package welrenex;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImpressionJobFactory implements JobBuilder<ImpressionEvent> {

    private static final Logger log = LoggerFactory.getLogger(ImpressionJobFactory.class);

    /** Record type id of impressions. */
    static final int TYPE_ID = 2;

    @Override
    public final LogRecord buildEvent(final ImpressionEvent event) {
        log.info("Starting impression job");
        List<KeyValuePair> values = new ArrayList<KeyValuePair>();
        values.add(new KeyValuePair("PartnerAdSourceId", String.valueOf(event.getTerminationType().getPartnerAdSourceId())));
        values.add(new KeyValuePair("AdTriggeringEventId", String.valueOf(event.getLaunchType())));
        values.add(new KeyValuePair("AdTypeId", String.valueOf(event.getAdType())));
        values.add(new KeyValuePair("AdSourceId", event.getSourceId()));
        // The priorities are joined with commas into a single value.
        values.add(new KeyValuePair("AdTypePriorityList", StringUtils.join(event.getTerminationType().getAdTypePriorities(), ",")));
        // The event time is taken as epoch milliseconds and formatted by LogRecord.utcTime.
        return new LogRecord(values, event.getSequence(), LogRecord.utcTime(event.getTime()), TYPE_ID,
                event.getClientVersion(), event.getPartnerIndex());
    }
}
