/*
 * Turns one BatchJob into a LogRecord for upload. The event timestamp is formatted as a UTC "date
 * T time Z" string, and four key/value pairs are collected: partner source id, triggering event,
 * ad type and ad type priority list. LogEventBatchRunner calls buildEvent for every BatchJob in a
 * batch. Each builder instance is used through its own DateFormat pair.
 */
package welrenex;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClickedJobBuilder implements JobBuilder<BatchJob>{

    private static final Logger log = LoggerFactory.getLogger(ClickedJobBuilder.class);
    /**
     * Each builder has its own formats, since a DateFormat must not be shared between threads;
     * the constructor sets them to UTC.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private final DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

    public ClickedJobBuilder(){
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public final LogRecord buildEvent(final BatchJob event){
        log.info("Starting clicked job");

        // The timestamp is read as milliseconds since the epoch, as Date requires. For example, 0
        // gives "1970-01-01T00:00:00Z".
        Date adEventDate = new Date(event.getTimestamp());

        String DateTimeEventValue= dateFormat.format(adEventDate)+"T"+timeFormat.format(adEventDate)+"Z";

        List<KeyValuePair> events = new ArrayList<KeyValuePair>();

        KeyValuePair par_id =new KeyValuePair
                ("PartnerAdSourceId", String.valueOf(event.getTarget().getPartnerAdSourceId()));

        // The triggering event id takes the event's launch type.
        KeyValuePair trig_id =new KeyValuePair
                ("AdTriggeringEventId", String.valueOf(event.getLaunchType()));

        KeyValuePair type_id =new KeyValuePair
                ("AdTypeId", String.valueOf(event.getAdType()));


        // Priorities are sent comma-joined, e.g. [2, 1] as "2,1"; an empty list gives an empty
        // string.
        KeyValuePair prior =new KeyValuePair
                ("AdTypePriorityList", StringUtils.join(event.getTarget().getAdTypePriorities(), ","));

        events.add (par_id);
        events.add (trig_id);
        events.add (type_id);
        events.add (prior);



        // The record takes the pairs with the sequence, the formatted time, the constant 29, the
        // client version and the partner index.
        return new LogRecord
                (events, event.getSequence(), DateTimeEventValue, 29, event.getClientVersion(), event.getPartnerIndex());



    }
}
