/*
 * Immutable, serializable Event holding an ad target, a timestamp and several integer and text
 * values.
 */
package welrenex;

import java.io.Serializable;

public class BatchJob extends Event implements Serializable
{
	private static final long serialVersionUID = 8362766522617210967L;
	private final int priority;
	private final String tag;
	private final int limit;
	private final AdConfig4 target;
	private final long timestamp;
	private final int quota;
	private final int batchId;

	/**
	 * The getters read differently named fields: getPartnerIndex returns priority,
	 * getClientVersion tag, getLaunchType batchId, getAdType quota and getSequence limit. Callers
	 * therefore pass target, launch type, timestamp, sequence, ad type, partner index and client
	 * version, in that order.
	 */
	public BatchJob(final AdConfig4 target, final int batchId, final long timestamp, final int limit, final int quota, final int priority, final String tag)
	{
		this.priority = priority;
		this.tag = tag;
		this.limit = limit;
		this.target = target;
		this.timestamp = timestamp;
		this.quota = quota;
		this.batchId = batchId;
	}

	public final int getPartnerIndex()
	{
		return priority;
	}

	public final String getClientVersion()
	{
		return tag;
	}

	public final int getLaunchType()
	{
		return batchId;
	}

	public final int getAdType()
	{
		return quota;
	}

	public final long getTimestamp()
	{
		return timestamp;
	}

	/**
	 * @return the target
	 */
	public final AdConfig4 getTarget()
	{
		return target;
	}

	public final int getSequence()
	{
		return limit;
	}

}
