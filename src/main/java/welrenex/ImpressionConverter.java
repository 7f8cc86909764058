/*
 * JSON form of ImpressionEvent, used by EventJsonConverter for IMPRESSION. It holds the scalar
 * fields, the ad source nested under "terminationType" through AdSourceConverter, and "sourceID".
 * parseEvent requires every key except "sourceID", and toJson writes all of them, so the key names
 * in the two methods must match. A JSONException on either side is logged and becomes a
 * LoadException.
 */
package welrenex;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImpressionConverter implements Converter{
    private static final Logger log = LoggerFactory.getLogger(ImpressionConverter.class);
    private final AdSourceConverter adSourceConverter = new AdSourceConverter();
    private ImpressionEvent parseEvent(String json) throws LoadException
    {
        try
        {
            JSONObject obj = new JSONObject(json);
            int sequence = obj.getInt("sequence");
            long time = obj.getLong("time");
            int launchType = obj.getInt("launchType") ;
            int adType = obj.getInt("adType");
            int partnerIndex = obj.getInt("pi");
            String clientVersion = obj.getString("cv");
            // The nested object is turned back into text because parseAdSource parses from a
            // String.
            AdConfig4 adSource=AdSourceConverter.parseAdSource(obj.get("terminationType").toString());

            // An event stored without "sourceID" gets an empty source id.
            String sourceId = obj.optString("sourceID");

            // The constructor takes the ad source first and launchType before time, not in the
            // order the keys were read.
            return new ImpressionEvent(adSource, launchType, time, sequence,adType, partnerIndex, clientVersion, sourceId);
        }
        catch (JSONException e){
            log.error("ERROR:", e);
            throw new LoadException("Failed to convert");
        }
    }

    private  String toJson(ImpressionEvent value)throws LoadException
    {
        try
        {
            JSONObject obj = new JSONObject();
            obj.put("sequence", value.getSequence());
            obj.put("time", value.getTime());
            obj.put("launchType", value.getLaunchType());
            obj.put("adType", value.getAdType());
            obj.put("pi", value.getPartnerIndex());
            obj.put("cv", value.getClientVersion());

            // Parsing the ad source JSON into a JSONObject nests it as an object, which parseEvent
            // reads back with obj.get.
            JSONObject source = new JSONObject(AdSourceConverter.toJson(value.getTerminationType()));

            obj.put("terminationType", source);

            obj.put("sourceID", value.getSourceId());

            return obj.toString();
        }

        catch (JSONException e){
            log.error("ERROR:", e);
            throw new LoadException("Failed to convert");
        }
    }

    /**
     * The casts expect an ImpressionEvent for encode and a String for decode.
     */
    @Override
    public Object encode(Object value) throws LoadException {
        return toJson((ImpressionEvent) value);
    }

    @Override
    public Object decode(Object json) throws LoadException {
        return parseEvent((String) json);
    }
}
