/*
 * Immutable impression record whose fields are all set once by the constructor. It holds the ad
 * source config, launch type, ad type, time, sequence, partner index, client version and source
 * id. ImpressionConverter writes and reads every field, and LogEventBatchRunner hands instances to
 * ImpressionJobFactory.
 */
package welrenex;

import java.io.Serializable;

public class ImpressionEvent  extends Event implements Serializable
{
    private static final long serialVersionUID = 8188010184547701963L;

    private final int launchType;
    private final int adType;
    private final long time;
    /**
     * The AdConfig4 ad source, stored in JSON under "terminationType".
     */
    private final AdConfig4 terminationType;
    private final int sequence;
    private final int partnerIndex;
    private final String clientVersion;
    private final String sourceId;



    /**
     * Positional arguments run config, launchType, time, sequence, adType, partnerIndex,
     * clientVersion, sourceId. Callers must keep this order, since several neighbouring arguments
     * share a type and a swap would still compile.
     */
    public ImpressionEvent(final AdConfig4 terminationType, final int launchType, final long time,final int sequence, final int adType,final int partnerIndex, final String clientVersion, final String sourceId)
    {
        this.sourceId = sourceId;
        this.partnerIndex = partnerIndex;
        this.clientVersion = clientVersion;
        this.sequence=sequence ;
        this.terminationType=terminationType;
        this.time=time;
        this.adType=adType;
        this.launchType=launchType;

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

    public final int getLaunchType()
    {
        return launchType;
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
