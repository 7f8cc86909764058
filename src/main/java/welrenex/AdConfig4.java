/*
 * Immutable, serializable record of one configured ad source: its ids, priority, refresh and
 * percentage settings, grouping, and a parameter string that also names the module to load. Being
 * serializable, it can be stored or passed whole, and the fixed serialVersionUID keeps earlier
 * serialized forms readable while the field layout stays compatible. The ad type priority list is
 * copied on the way in and on the way out, so neither the builder's list nor a caller's copy can
 * change the stored one.
 */
package welrenex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One ad source of the client configuration, as the config server describes it. The fields are
 * named after their JSON keys (see AdSourceConverter).
 */
public final class AdConfig4 implements Serializable {

    /**
     * Changing this value makes instances serialized before the change fail to deserialize with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 2316081735398052467L;

    private final int sourceTypeId;
    private final int partnerAdSourceId;
    private final String partnerAdSourceAccountId;
    private final int priority;
    private final int refreshInterval;
    /**
     * The concrete ArrayList type is serializable, which the List interface does not promise.
     */
    private final ArrayList<Integer> adTypePriorities;
    private final int triggerId;
    private final int firstPercentage;
    private final int subsequentPercentage;
    private final boolean kitkatRm;
    private final int groupId;
    private final int groupWeight;

    public AdConfig4(int sourceTypeId, int partnerAdSourceId, String partnerAdSourceAccountId, int priority,
            int refreshInterval, List<Integer> adTypePriorities, int triggerId, int firstPercentage,
            int subsequentPercentage, boolean kitkatRm, int groupId, int groupWeight) {
        this.sourceTypeId = sourceTypeId;
        this.partnerAdSourceId = partnerAdSourceId;
        this.partnerAdSourceAccountId = partnerAdSourceAccountId;
        this.priority = priority;
        this.refreshInterval = refreshInterval;
        // The copy constructor throws NullPointerException on a null list, so every instance holds
        // a list, possibly empty.
        this.adTypePriorities = new ArrayList<Integer>(adTypePriorities);
        this.triggerId = triggerId;
        this.firstPercentage = firstPercentage;
        this.subsequentPercentage = subsequentPercentage;
        this.kitkatRm = kitkatRm;
        this.groupId = groupId;
        this.groupWeight = groupWeight;
    }

    /**
     * The source's id: its source type id, under which the client settings keep it.
     */
    public int getId() {
        return sourceTypeId;
    }

    /**
     * The source's "K=V;K=V" parameters, which its ad module reads: the partner account string.
     */
    public String getParams() {
        return partnerAdSourceAccountId;
    }

    /**
     * The name of the ad module that loads this source: its MODULE parameter (null without one,
     * which leaves the source to the house ads).
     */
    public String getModuleName() {
        // The parameter string is parsed again on every call; nothing is cached.
        // AdContext.createProvider returns null for a null or unknown name.
        return HighlanderProvider.parseParams(partnerAdSourceAccountId).get("MODULE");
    }

    /**
     * The name the source's module is registered under, which is its module name.
     */
    public String getTypeName() {
        return getModuleName();
    }

    public int getSourceTypeId() {
        return sourceTypeId;
    }

    public int getPartnerAdSourceId() {
        return partnerAdSourceId;
    }

    public String getPartnerAdSourceAccountId() {
        return partnerAdSourceAccountId;
    }

    public int getPriority() {
        return priority;
    }

    public int getRefreshInterval() {
        return refreshInterval;
    }

    /**
     * A copy, so callers may consume it.
     */
    public List<Integer> getAdTypePriorities() {
        return new ArrayList<Integer>(adTypePriorities);
    }

    public int getTriggerId() {
        return triggerId;
    }

    public int getFirstPercentage() {
        return firstPercentage;
    }

    public int getSubsequentPercentage() {
        return subsequentPercentage;
    }

    public boolean isKitkatRmEnabled() {
        return kitkatRm;
    }

    public int getGroupId() {
        return groupId;
    }

    public int getGroupWeight() {
        return groupWeight;
    }
}
