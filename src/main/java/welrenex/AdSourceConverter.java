/*
 * Converts an ad source configuration (AdConfig4) to and from a flat JSON object. The event
 * converters also call it for their nested "terminationType" object. parseAdSource requires
 * sourceTypeID, partnerAdSourceId, partnerAdSourceAccountId, priority, refreshInterval,
 * adTypePriority, triggerID and kitkatRMEnable, and fills defaults for the optional group and
 * percentage keys. toJson writes every key that parseAdSource reads, so the two methods must keep
 * the same key names. Any JSONException in either direction is logged and rethrown as
 * LoadException with the original as cause.
 */
package welrenex;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdSourceConverter implements Converter{
    private static final Logger log = LoggerFactory.getLogger(AdSourceConverter.class);
    public static AdConfig4 parseAdSource(String json) throws LoadException
    {
        try
        {
            JSONObject obj = new JSONObject(json);
            int sourceType = obj.getInt("sourceTypeID") ;
            int partnerId = obj.getInt("partnerAdSourceId");
            String partnerAccountId = obj.getString("partnerAdSourceAccountId");
            int priority = obj.getInt("priority") ;
            // groupID and groupWeight default to 1 when the key is absent, so JSON written without
            // them still decodes.
            int groupId = 1;
            int groupWeight =1;

            if( obj.has("groupID")) groupId= obj.getInt("groupID") ;
            if( obj.has("groupWeight")) groupWeight=  obj.getInt("groupWeight"); ;
            int refreshInterval = obj.getInt("refreshInterval");
            String adTypePriority = obj.getString("adTypePriority");

            List<Integer> adTypePriorities = new ArrayList<Integer>();
            int triggerId = obj.getInt("triggerID") ;

            // Both percentages default to 100 when their keys are absent.
            int firstPercentage=100;
            int subsequentPercentage=100;

            if( obj.has("firstPercentage")) firstPercentage=  obj.getInt("firstPercentage"); ;

            if( obj.has("subsequentPercentage")) subsequentPercentage=  obj.getInt("subsequentPercentage"); ;;

            boolean kitkatRm = obj.getBoolean("kitkatRMEnable");

            // A blank adTypePriority yields an empty list instead of a failed parse of the empty
            // string.
            if (!adTypePriority.trim().equals(""))
            {
                // Each entry that Integer.valueOf rejects is logged and dropped, and entries are
                // not trimmed. For example, "3,x,5" gives [3, 5], and "3, 5" gives [3] because "
                // 5" fails to parse.
                for (String str : adTypePriority.split(","))
                {
                    try
                    {
                        adTypePriorities.add(Integer.valueOf(str));
                    }
                    catch (Exception e)
                    {
                        log.error("Failed to parse " + str, e);
                    }

                }
            }

            return new AdConfig4(sourceType, partnerId, partnerAccountId, priority, refreshInterval, adTypePriorities, triggerId,firstPercentage,subsequentPercentage,kitkatRm,groupId, groupWeight);
        }
        catch (JSONException e){
            log.error("ERROR:", e);
            throw new LoadException("Failed to convert", e);
        }
    }

    public static String toJson(AdConfig4 source)throws LoadException
    {
        JSONObject obj = new JSONObject();
        try
        {
            obj.put("sourceTypeID", source.getSourceTypeId());
            obj.put("partnerAdSourceId", source.getPartnerAdSourceId());
            obj.put("partnerAdSourceAccountId", source.getPartnerAdSourceAccountId());
            obj.put("priority", source.getPriority());
            obj.put("refreshInterval", source.getRefreshInterval());
            // The list is stored as one comma-joined string, the form parseAdSource splits again,
            // so [3, 5] becomes "3,5".
            obj.put("adTypePriority", StringUtils.join(source.getAdTypePriorities(), ","));
            obj.put("triggerID", source.getTriggerId());

            obj.put("firstPercentage", source.getFirstPercentage());
            obj.put("subsequentPercentage", source.getSubsequentPercentage());
            obj.put("kitkatRMEnable", source.isKitkatRmEnabled());
            obj.put("groupID", source.getGroupId());
            obj.put("groupWeight", source.getGroupWeight());
            return obj.toString();
        }
        catch (JSONException e){
            log.error("ERROR:", e);
            throw new LoadException("Failed to generate json", e);
        }
    }

    /**
     * encode expects an AdConfig4 and returns its JSON String; decode expects a String and returns
     * an AdConfig4. Other argument types fail the cast.
     */
    @Override
    public Object encode(Object value) throws LoadException {
        return toJson((AdConfig4) value);
    }

    @Override
    public Object decode(Object json) throws LoadException {
        return parseAdSource((String) json);
    }
}
