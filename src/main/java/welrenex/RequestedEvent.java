/*
 * Immutable request record holding a time, a sequence and a launch type, each set once by the
 * constructor. RequestedConverter writes and reads all three fields.
 */
package welrenex;

import java.io.Serializable;

public class RequestedEvent  extends Event implements Serializable{
    private static final long serialVersionUID = 5431486822367755843L;

    private final int launchType;
    private final long time;
    private final int sequence;



    /**
     * Argument order is time, sequence, launchType. The two ints can be swapped without a compile
     * error, so callers must keep this order.
     */
    public RequestedEvent(final long time,final int sequence,final int launchType)
    {
        this.launchType=launchType;
        this.sequence=sequence ;
        this.time=time;
    }

    public final int getLaunchType() {
        return launchType;
    }

    public final long getTime()
    {
        return time;
    }

    public final int getSequence()
    {
        return sequence;
    }

}
