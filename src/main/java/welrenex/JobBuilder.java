/*
 * Generic over the event type, so each kind of event has its own builder, as ImpressionJobFactory
 * does for impressions.
 */
package welrenex;

/**
 * Turns one queued event into the record sent to the log server.
 */
public interface JobBuilder<E> {
    LogRecord buildEvent(E event);
}
