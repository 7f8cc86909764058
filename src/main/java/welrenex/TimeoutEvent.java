/*
 * Immutable record of a timed-out ad holding the ad source config, ad type, time, sequence,
 * partner index and client version. All fields are set once by the constructor, and
 * TimeoutConverter writes and reads each of them.
 */
package welrenex;

import java.io.Serializable;

public class TimeoutEvent  extends Event implements Serializable
{
    private static final long serialVersionUID = 4182295053944077565L;

    private final int adType;
    private final long time;
    private final AdConfig4 terminationType;
    private final int sequence;
    private final int partnerIndex;
    private final String clientVersion;

    /**
     * Positional arguments run config, time, sequence, adType, partnerIndex, clientVersion, and
     * the three ints can be swapped without a compile error.
     */
    public TimeoutEvent(final AdConfig4 terminationType, final long time,final int sequence, final int adType, final int partnerIndex, final String clientVersion)
    {
        this.partnerIndex = partnerIndex;
        this.clientVersion = clientVersion;
        this.sequence=sequence ;
        this.terminationType=terminationType;
        this.time=time;
        this.adType=adType;
    }

    public final int getPartnerIndex()
    {
        return partnerIndex;
    }

    public final String getClientVersion()
    {
        return clientVersion;
    }

    public final int getAdType()
    {
        return adType;
    }

    public final long getTime()
    {
        return time;
    }

    public final AdConfig4 getTerminationType()
    {
        return terminationType;
    }

    public final int getSequence()
    {
        return sequence;
    }
}
