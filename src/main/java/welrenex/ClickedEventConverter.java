/*
 * Serializes a BatchJob, the event EventJsonConverter files under CLICKED, to a JSON object and
 * back. The job's target AdConfig4 is nested under "terminationType" through AdSourceConverter. On
 * decode every key is required, and a missing or mistyped one becomes a LoadException.
 */
package welrenex;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClickedEventConverter implements Converter{
    private static final Logger log = LoggerFactory.getLogger(ClickedEventConverter.class);
    private final AdSourceConverter adSourceConverter = new AdSourceConverter();

    private BatchJob parseEvent(String json) throws LoadException
    {
        try
        {
            JSONObject obj = new JSONObject(json);
            int sequence = obj.getInt("sequence");
            // "time" holds the job's timestamp, written from getTimestamp and passed to the
            // BatchJob constructor as its time argument.
            long time = obj.getLong("time");
            int launchType = obj.getInt("launchType");
            int adType = obj.getInt("adType");
            int partnerIndex = obj.getInt("pi");
            String clientVersion = obj.getString("cv");
            // The nested object is turned back into text because parseAdSource parses from a
            // String. A missing "terminationType" throws JSONException here.
            AdConfig4 adSource=AdSourceConverter.parseAdSource( obj.get("terminationType").toString());

            return new BatchJob(adSource, launchType, time, sequence, adType, partnerIndex, clientVersion);
        }
        catch (JSONException e){
            log.error("ERROR:", e);
            throw new LoadException("Failed to convert");
        }
    }

    /**
     * Keys must match what parseEvent reads: "sequence" comes from getSequence, "launchType" from
     * getLaunchType, "adType" from getAdType and "cv" from getClientVersion. Renaming a key on one
     * side only breaks decoding of stored events.
     */
    private  String toJson(BatchJob event)throws LoadException
    {
        try
        {
            JSONObject obj = new JSONObject();
            obj.put("sequence", event.getSequence());
            obj.put("time", event.getTimestamp());
            obj.put("launchType", event.getLaunchType());
            obj.put("adType", event.getAdType());
            obj.put("pi", event.getPartnerIndex());
            obj.put("cv", event.getClientVersion());

            // The AdConfig4 JSON string is parsed into a JSONObject so it nests as an object
            // rather than as an escaped string, which is the shape parseEvent reads back.
            JSONObject source = new JSONObject(AdSourceConverter.toJson(event.getTarget()));

            obj.put("terminationType", source);

            return obj.toString();
        }

        catch (JSONException e){
            log.error("ERROR:", e);
            throw new LoadException("Failed to convert");
        }
    }

    @Override
    public Object encode(Object value) throws LoadException {
        return toJson((BatchJob) value);
    }

    @Override
    public Object decode(Object json) throws LoadException {
        return parseEvent((String) json);
    }
}
