/*
 * Turns a TimeoutEvent into a LogRecord of type 21 with three values: the partner ad source id and
 * the priority list from the event's termination type, and the ad type id. Unlike
 * SuitableJobFactory, the record carries the event's own client version and partner index instead
 * of the SDK build.
 */
package welrenex;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeoutJobFactory implements JobBuilder<TimeoutEvent> {

    private static final Logger log = LoggerFactory.getLogger(TimeoutJobFactory.class);

    /** Record type id of timeouts. */
    static final int TYPE_ID = 21;

    @Override
    public final LogRecord buildEvent(final TimeoutEvent event) {
        log.info("Starting timeout job");
        List<KeyValuePair> values = new ArrayList<KeyValuePair>();
        values.add(new KeyValuePair("PartnerAdSourceId", String.valueOf(event.getTerminationType().getPartnerAdSourceId())));
        values.add(new KeyValuePair("AdTypeId", String.valueOf(event.getAdType())));
        values.add(new KeyValuePair("AdTypePriorityList", StringUtils.join(event.getTerminationType().getAdTypePriorities(), ",")));
        return new LogRecord(values, event.getSequence(), LogRecord.utcTime(event.getTime()), TYPE_ID,
                event.getClientVersion(), event.getPartnerIndex());
    }
}
