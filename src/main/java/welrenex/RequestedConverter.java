/*
 * JSON form of RequestedEvent, used by EventJsonConverter for REQUESTED. It has three required
 * keys: "sequence", "time" and "launchType". Both conversions are static because the class holds
 * no state apart from its logger. A missing or mistyped key is logged and becomes a LoadException.
 */
package welrenex;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestedConverter implements Converter{
    private static final Logger log = LoggerFactory.getLogger(RequestedConverter.class);

    private static RequestedEvent parseEvent(String json) throws LoadException
    {
        try
        {
            JSONObject obj = new JSONObject(json);
            int sequence = obj.getInt("sequence");
            long time = obj.getLong("time");
            int launchType = obj.getInt("launchType") ;

            // The constructor takes time, then sequence, then launchType, which is not the order
            // the keys were read.
            return new RequestedEvent(time,sequence,  launchType);
        }
        catch (JSONException e){
            log.error("ERROR:", e);
            throw new LoadException("Failed to convert");
        }
    }

    private static String toJson(RequestedEvent value)throws LoadException
    {
        try
        {
            JSONObject obj = new JSONObject();
            obj.put("sequence", value.getSequence());
            obj.put("time", value.getTime());
            obj.put("launchType", value.getLaunchType());


            return obj.toString();
        }

        catch (JSONException e){
            log.error("ERROR:", e);
            throw new LoadException("Failed to convert");
        }
    }

    /**
     * The casts expect a RequestedEvent for encode and a String for decode.
     */
    @Override
    public Object encode(Object value) throws LoadException {
        return toJson((RequestedEvent) value);
    }

    @Override
    public Object decode(Object json) throws LoadException {
        return parseEvent((String) json);
    }
}
