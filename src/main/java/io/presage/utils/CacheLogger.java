/*
 * Buffers short text events in one process-wide list and, on flush, writes them all as a single
 * info log line and empties the list. log and flush are both synchronized on the class, so events
 * from any thread are kept in order and none is lost between printing and clearing.
 */
package io.presage.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the cache events of loads, shows and canShow answers and writes them to the log when
 * flushed (after each fresh ad sync).
 */
public class CacheLogger {
    private static final String TAG = CacheLogger.class.getSimpleName();
    private static final List<Event> EVENTS = new ArrayList<Event>();

    public enum Action {
        LOAD,
        SHOW
    }

    public static class Event {
        private final String text;

        public Event(Action action, String adUnitId) {
            // Builds text such as "load unit7" from the action name in lower case.
            text = action.name().toLowerCase() + " " + adUnitId;
        }

        /** A canShow answer. */
        public Event(boolean available, String adUnitId) {
            text = "can_show " + available + " " + adUnitId;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    public static synchronized void log(Event event) {
        EVENTS.add(event);
    }

    public static synchronized void flush() {
        // Nothing is written when no event came in since the last flush.
        if (!EVENTS.isEmpty()) {
            Logger.info(TAG, "cache events " + EVENTS);
            EVENTS.clear();
        }
    }
}
