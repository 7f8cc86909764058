/*
 * Turns a SuitableEvent into a LogRecord of type 10 with two values: the launch type as
 * AdTriggeringEventId and the priority codes joined with commas, with the event time converted by
 * LogRecord.utcTime.
 */
package welrenex;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SuitableJobFactory implements JobBuilder<SuitableEvent> {

    private static final Logger log = LoggerFactory.getLogger(SuitableJobFactory.class);

    /** Record type id of suitable-type lists. */
    static final int TYPE_ID = 10;

    @Override
    public final LogRecord buildEvent(final SuitableEvent event) {
        log.info("Starting suitable job");
        List<KeyValuePair> values = new ArrayList<KeyValuePair>();
        values.add(new KeyValuePair("AdTriggeringEventId", String.valueOf(event.getLaunchType())));
        // Example: priorities [3, 1, 2] are logged as "3,1,2".
        values.add(new KeyValuePair("AdTypePriorityList", StringUtils.join(event.getAdTypePriorities(), ",")));
        // Like requested events, these carry the SDK's own build id and number.
        return new LogRecord(values, event.getSequence(), LogRecord.utcTime(event.getTime()), TYPE_ID,
                AdStats.getBuildId(), AdStats.getBuildNumber());
    }
}
