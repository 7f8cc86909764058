/*
 * JSON form of TimeoutEvent, used by EventJsonConverter for TIMEOUT. It holds sequence, time, ad
 * type, the ad source nested under "terminationType", partner index and client version, and every
 * key is required on decode. There is no "sourceID" or "launchType" key. JSON errors are logged
 * and rethrown as LoadException.
 */
package welrenex;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeoutConverter implements Converter{
    private static final Logger log = LoggerFactory.getLogger(TimeoutConverter.class);
    private final AdSourceConverter adSourceConverter = new AdSourceConverter();

    private TimeoutEvent parseEvent(String json) throws LoadException
    {
        try
        {
            JSONObject obj = new JSONObject(json);
            int sequence = obj.getInt("sequence");
            long time = obj.getLong("time");
            int adType = obj.getInt("adType");
            int partnerIndex = obj.getInt("pi");
            String clientVersion = obj.getString("cv");
            // The nested object is turned back into text because parseAdSource parses from a
            // String.
            AdConfig4 adSource = AdSourceConverter.parseAdSource( obj.get("terminationType").toString());

            return new TimeoutEvent(adSource, time, sequence,adType, partnerIndex, clientVersion);
        }
        catch (JSONException e){
            log.error("ERROR:", e);
            throw new LoadException("Failed to convert");
        }
    }

    private  String toJson(TimeoutEvent event)throws LoadException
    {
        try
        {
            JSONObject obj = new JSONObject();
            obj.put("sequence", event.getSequence());
            obj.put("time", event.getTime());
            obj.put("adType", event.getAdType());

            // Parsing the ad source JSON into a JSONObject nests it as an object, which parseEvent
            // reads back with obj.get.
            JSONObject source = new JSONObject(AdSourceConverter.toJson(event.getTerminationType()));

            obj.put("terminationType", source);

            obj.put("pi", event.getPartnerIndex());
            obj.put("cv", event.getClientVersion());

            return obj.toString();
        }

        catch (JSONException e){
            log.error("ERROR:", e);
            throw new LoadException("Failed to convert");
        }
    }

    /**
     * The casts expect a TimeoutEvent for encode and a String for decode.
     */
    @Override
    public Object encode(Object value) throws LoadException {
        return toJson((TimeoutEvent) value);
    }

    @Override
    public Object decode(Object json) throws LoadException {
        return parseEvent((String) json);
    }
}
