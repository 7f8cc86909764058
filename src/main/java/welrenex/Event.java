/*
 * Common serializable base for every queued log event; it holds no state.
 */
package welrenex;

import java.io.Serializable;

public abstract class Event implements Serializable
{
    private static final long serialVersionUID = 7105264760999384523L;
}
