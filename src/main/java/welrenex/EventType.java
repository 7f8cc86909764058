/*
 * Kinds of queued log event, each with its own JSON converter.
 */
package welrenex;

enum EventType
{
    IMPRESSION,
    REQUESTED,
    RETRIEVED,
    SUITABLE,
    TIMEOUT,
    CLICKED;
}
