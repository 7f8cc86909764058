/*
 * JSON form of RetrievedEvent, used by EventJsonConverter for RETRIEVED. It writes sequence, time,
 * ad type, the nested "terminationType" ad source, partner index, client version and "sourceID".
 * parseEvent requires every key except "sourceID". The key names in the two methods must match,
 * and JSON errors are logged and rethrown as LoadException.
 */
package welrenex;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RetrievedConverter implements Converter{
    private static final Logger log = LoggerFactory.getLogger(RetrievedConverter.class);
    private final AdSourceConverter adSourceConverter = new AdSourceConverter();

    private RetrievedEvent parseEvent(String json) throws LoadException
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
            AdConfig4 adSource=AdSourceConverter.parseAdSource( obj.get("terminationType").toString());
            // An event stored without "sourceID" gets an empty source id.
            String sourceId = obj.optString("sourceID");

            // The constructor takes the ad source first, then time, sequence and adType, not the
            // order the keys were read.
            return new RetrievedEvent(adSource, time, sequence,adType, partnerIndex, clientVersion, sourceId);
        }
        catch (JSONException e){
            log.error("ERROR:", e);
            throw new LoadException("Failed to convert");
        }
    }

    private  String toJson(RetrievedEvent event)throws LoadException
    {
        try
        {
            JSONObject obj = new JSONObject();
            obj.put("sequence", event.getSequence());
            obj.put("time", event.getTime());
            obj.put("adType", event.getAdType());

            // Parsing the ad source JSON into a JSONObject nests it as an object rather than a
            // quoted string.
            JSONObject source = new JSONObject(AdSourceConverter.toJson(event.getTerminationType()));

            obj.put("terminationType", source);

            obj.put("pi", event.getPartnerIndex());
            obj.put("cv", event.getClientVersion());
            obj.put("sourceID", event.getSourceId());

            return obj.toString();
        }

        catch (JSONException e){
            log.error("ERROR:", e);
            throw new LoadException("Failed to convert");
        }
    }

    /**
     * The casts expect a RetrievedEvent for encode and a String for decode.
     */
    @Override
    public Object encode(Object value) throws LoadException {
        return toJson((RetrievedEvent) value);
    }

    @Override
    public Object decode(Object json) throws LoadException {
        return parseEvent((String) json);
    }
}
