/*
 * An event that records which ad type codes were chosen for one launch, with its time and sequence
 * number; SuitableJobFactory turns it into a LogRecord. The fields are final and the class is
 * Serializable.
 */
package welrenex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The ad types found suitable for one request.
 */
public class SuitableEvent extends Event implements Serializable {
    private static final long serialVersionUID = 6245290376010594918L;

    private final int launchType;
    private final long time;
    private final int sequence;
    private final ArrayList<Integer> adTypePriorities;

    public SuitableEvent(final int launchType, final long time, final int sequence, final List<Integer> adTypePriorities) {
        this.launchType = launchType;
        this.time = time;
        this.sequence = sequence;
        // Copied into an ArrayList, which is Serializable, so later changes to the caller's list
        // do not show up here.
        this.adTypePriorities = new ArrayList<Integer>(adTypePriorities);
    }

    public final int getLaunchType() {
        return launchType;
    }

    public final long getTime() {
        return time;
    }

    public final int getSequence() {
        return sequence;
    }

    public final List<Integer> getAdTypePriorities() {
        return adTypePriorities;
    }
}
