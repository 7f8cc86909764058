/*
 * Converts a list of AdConfig4 to JSON text of the form {"types":[...]}, one object per config,
 * and back again. Both directions are also available through the Converter interface as encode and
 * decode. toJson and fromJson use the same keys, so a list survives the round trip. Any
 * JSONException is logged and replaced by a LoadException, whose message carries no cause. Both
 * methods are static and keep no state.
 */
package welrenex;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobJsonConverter implements Converter {

    private static final Logger log = LoggerFactory.getLogger(JobJsonConverter.class);

    public JobJsonConverter() {
    }

    /**
     * An empty list gives {"types":[]}. A null list, or a null element, throws
     * NullPointerException, which is not caught.
     */
    public static String toJson(List<AdConfig4> adConfigs) throws LoadException {
        try {
            JSONObject root = new JSONObject();
            JSONArray arr = new JSONArray();
            for (AdConfig4 asid : adConfigs) {
                JSONObject o = new JSONObject();
                o.put("partnerAdSourceAccountId", asid.getPartnerAdSourceAccountId());
                // Priorities keep their list order in the array, and fromJson reads them back in
                // the same order.
                JSONArray inArr = new JSONArray();
                for (int i : asid.getAdTypePriorities()) {
                    inArr.put(new Integer(i));
                }
                o.put("adTypePriority", inArr);
                o.put("firstPercentage", asid.getFirstPercentage());
                o.put("subsequentPercentage", asid.getSubsequentPercentage());
                o.put("partnerAdSourceId", asid.getPartnerAdSourceId());
                o.put("priority", asid.getPriority());
                o.put("refreshInterval", asid.getRefreshInterval());
                // The keys sourceTypeID, triggerID and groupID must be spelled exactly as fromJson
                // reads them, because JSON keys are case-sensitive.
                o.put("sourceTypeID", asid.getSourceTypeId());
                o.put("kitkatRMEnable", asid.isKitkatRmEnabled());
                o.put("triggerID", asid.getTriggerId());
                o.put("groupID", asid.getGroupId());
                o.put("groupWeight", asid.getGroupWeight());
                arr.put(o);
            }

            root.put("types", arr);
            return root.toString();
        } catch (JSONException je) {
            log.error("ERROR:", je);
            throw new LoadException("Failed to convert");
        }

    }

    /**
     * Every key except groupID and groupWeight is required. A missing or mistyped one makes
     * getString, getInt or getBoolean throw JSONException. That becomes a LoadException, and any
     * configs already parsed are discarded.
     */
    public static List<AdConfig4> fromJson(String row) throws LoadException {
        List<AdConfig4> toRet = new ArrayList<AdConfig4>();
        try {
            JSONObject root = new JSONObject(row);
            JSONArray arr = root.getJSONArray("types");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject jconfig = arr.getJSONObject(i);
                String partnerAdSourceAccountId = jconfig.getString("partnerAdSourceAccountId");
                JSONArray adtypeArr = jconfig.getJSONArray("adTypePriority");
                List<Integer> adtypeInts = new ArrayList<Integer>();
                for (int j = 0; j < adtypeArr.length(); j++) {
                    adtypeInts.add(adtypeArr.getInt(j));
                }

                int firstPercentage = jconfig.getInt("firstPercentage");
                int subsequentPercentage = jconfig.getInt("subsequentPercentage");
                int partnerAdSourceId = jconfig.getInt("partnerAdSourceId");
                int priority = jconfig.getInt("priority");
                int refreshInterval = jconfig.getInt("refreshInterval");
                int sourceTypeId = jconfig.getInt("sourceTypeID");
                boolean isKitkatRichMedia = jconfig.getBoolean("kitkatRMEnable");
                int triggerId = jconfig.getInt("triggerID");
                // Absent group fields default to 1, so text written without them still loads. For
                // example, an entry with neither key yields group 1 with weight 1.
                int groupId = 1;
                int groupWeight = 1;
                if (jconfig.has("groupID")) {
                    groupId = jconfig.getInt("groupID");
                }
                if (jconfig.has("groupWeight")) {
                    groupWeight = jconfig.getInt("groupWeight");
                }
                // The constructor takes its arguments in a different order from the JSON keys.
                // Matching each parsed value to its position here is what keeps the round trip
                // correct.
                toRet.add(new AdConfig4(sourceTypeId, partnerAdSourceId, partnerAdSourceAccountId, priority, refreshInterval,
                        adtypeInts, triggerId, firstPercentage, subsequentPercentage, isKitkatRichMedia, groupId, groupWeight));
            }
            return toRet;
        } catch (JSONException je) {
            log.error("ERROR:", je);
            throw new LoadException("Failed to convert");
        }
    }

    @Override
    public Object encode(Object object) throws LoadException {
        // The cast is unchecked. A non-List argument fails here with ClassCastException, while a
        // list of another element type fails inside toJson.
        return JobJsonConverter.toJson((List<AdConfig4>) object);
    }

    @Override
    public Object decode(Object object) throws LoadException {
        // Any argument other than a String throws ClassCastException before parsing starts.
        return JobJsonConverter.fromJson((String) object);
    }
}
