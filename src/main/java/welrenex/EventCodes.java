/*
 * Turns an AdEvent into its log code by adding one to its enum ordinal, so reordering AdEvent
 * changes every code.
 */
package welrenex;

/**
 * The launch type codes sent to the log server as AdTriggeringEventId: 1 for INTERSTITIAL, then
 * one up per AdEvent in declaration order.
 */
public final class EventCodes {

    private EventCodes() {
    }

    public static int toCode(AdEvent event) {
        return event.ordinal() + 1;
    }
}
