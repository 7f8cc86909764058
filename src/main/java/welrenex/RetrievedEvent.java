/*
 * Immutable record of a retrieved ad. It holds the ad source config, ad type, time, sequence,
 * partner index, client version and source id, all set once by the constructor. Unlike
 * ImpressionEvent it has no launch type. RetrievedConverter writes and reads every field.
 */
package welrenex;

import java.io.Serializable;

public class RetrievedEvent  extends Event implements Serializable
{
    private static final long serialVersionUID = 3586287403391411082L;

    private final int adType;
    private final long time;
    private final AdConfig4 terminationType;
    private final int sequence;
    private final int partnerIndex;
    private final String clientVersion;
    private final String sourceId;


    /**
     * Positional arguments run config, time, sequence, adType, partnerIndex, clientVersion,
     * sourceId. The three ints can be swapped without a compile error.
     */
    public RetrievedEvent(final AdConfig4 terminationType, final long time,final int sequence, final int adType, final int partnerIndex, final String clientVersion, final String sourceId)
    {
        this.sourceId = sourceId;
        this.partnerIndex = partnerIndex;
        this.clientVersion = clientVersion;
        this.sequence=sequence ;
        this.terminationType=terminationType;
        this.time=time;
        this.adType=adType;
    }

    public final String getSourceId()
    {
        return sourceId;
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
