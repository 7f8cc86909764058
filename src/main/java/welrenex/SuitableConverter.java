/*
 * JSON form of SuitableEvent, used by EventJsonConverter for SUITABLE. It holds sequence, time,
 * launch type and a comma-joined ad type priority list. "adTypePriority" is optional on decode and
 * always written on encode. The other keys are required, and a JSON error is logged and becomes a
 * LoadException.
 */
package welrenex;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SuitableConverter implements Converter{
    private static final Logger log = LoggerFactory.getLogger(SuitableConverter.class);

    private static SuitableEvent parseEvent(String json) throws LoadException
    {
        try
        {
            JSONObject obj = new JSONObject(json);
            int sequence = obj.getInt("sequence");
            long time = obj.getLong("time");
            int launchType = obj.getInt("launchType") ;

            List<Integer> adTypePriorities = new ArrayList<Integer>();

            // A missing key and a blank value both yield an empty list. Entries that fail to parse
            // are logged and dropped, so "1,,2" gives [1, 2].
            if (obj.has("adTypePriority"))
            {
                String prios = obj.getString("adTypePriority");

                if (!prios.trim().equals(""))
                {
                    for (String str : prios.split(","))
                    {
                        try
                        {
                            adTypePriorities.add(Integer.valueOf(str));
                        }
                        catch (Exception e)
                        {
                            log.error("Failed to parse " + str,e);
                        }
                    }
                }
            }

            // The constructor takes launchType first, then time, sequence and the priority list.
            return new SuitableEvent(launchType, time, sequence,  adTypePriorities);
        }
        catch (JSONException e){
            log.error("ERROR:", e);
            throw new LoadException("Failed to convert");
        }
    }

    private static String toJson(SuitableEvent value)throws LoadException
    {
        try
        {
            JSONObject obj = new JSONObject();
            obj.put("sequence", value.getSequence());
            obj.put("time", value.getTime());
            obj.put("launchType", value.getLaunchType());
            // The list is written comma-joined, e.g. [1, 2] as "1,2", which the split above reads
            // back.
            obj.put("adTypePriority", StringUtils.join(value.getAdTypePriorities(),","));

            return obj.toString();
        }

        catch (JSONException e){
            log.error("ERROR:", e);
            throw new LoadException("Failed to convert");
        }
    }

    @Override
    public Object encode(Object value) throws LoadException {
        return toJson((SuitableEvent) value);
    }

    @Override
    public Object decode(Object json) throws LoadException {
        return parseEvent((String) json);
    }
}
