/*
 * An immutable record of one logged event, built by a JobBuilder such as ImpressionJobFactory. The
 * builder supplies the type id and formats the event time with utcTime. The values list is stored
 * as given, not copied.
 */
package welrenex;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * One event as the log server gets it: its values, sequence number, UTC time, record type and the
 * client version and partner index it was logged under.
 */
public final class LogRecord {

    private final List<KeyValuePair> values;
    private final int sequence;
    private final String utcTime;
    private final int typeId;
    private final String cv;
    private final int pi;

    public LogRecord(List<KeyValuePair> values, int sequence, String utcTime, int typeId, String cv, int pi) {
        this.values = values;
        this.sequence = sequence;
        this.utcTime = utcTime;
        this.typeId = typeId;
        this.cv = cv;
        this.pi = pi;
    }

    /**
     * The time stamp form the log records use: 0 gives "1970-01-01T00:00:00Z".
     */
    static String utcTime(long millis) {
        // SimpleDateFormat is not thread-safe, so creating a new one on each call means no
        // formatter is shared between callers.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        // Without the UTC zone the formatter would use the device's default zone, and the literal
        // Z would be false; with it, 86400000 gives "1970-01-02T00:00:00Z".
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    public List<KeyValuePair> getValues() {
        return values;
    }

    public int getSequence() {
        return sequence;
    }

    public String getUtcTime() {
        return utcTime;
    }

    public int getTypeId() {
        return typeId;
    }

    public String getCv() {
        return cv;
    }

    public int getPi() {
        return pi;
    }
}
