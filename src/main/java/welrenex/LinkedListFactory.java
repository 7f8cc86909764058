/*
 * Supplies a new empty LinkedList on each call, used as the starting event list for
 * LogEventManager's queue.
 */
package welrenex;

import java.util.LinkedList;
import java.util.List;

final class LinkedListFactory extends AbstractValueSupplier<List<Event>>
{
    LinkedListFactory(final LogEventManager owner)
    {
    }

    @Override
    public final List<Event> get()
    {
        return new LinkedList<Event>();
    }
}
