/*
 * Wraps any Event in an envelope JSON object {"event-type": name, "event": body} and unwraps it
 * again. On encode, the event's runtime class picks its EventType, whose name and converter fill
 * the envelope. On decode, the "event-type" string picks the EventType, whose converter parses the
 * "event" body. The converter map and the three lookup maps must stay aligned, and each of the six
 * types currently appears in all four. LogEventManager uses this class as the first stage of its
 * event cache's converter chain.
 */
package welrenex;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventJsonConverter implements Converter{
    private static final Logger log = LoggerFactory.getLogger(EventJsonConverter.class);
    /**
     * One body converter per EventType, filled by the instance initializer below.
     */
    private final Map<EventType, Converter<? extends Event, String> > converters = new HashMap<EventType, Converter<? extends Event, String>>();
    {
        converters.put(EventType.IMPRESSION, new  ImpressionConverter());
        converters.put(EventType.REQUESTED, new  RequestedConverter());
        converters.put(EventType.RETRIEVED, new  RetrievedConverter());
        converters.put(EventType.SUITABLE, new  SuitableConverter());
        converters.put(EventType.TIMEOUT, new  TimeoutConverter());
        converters.put(EventType.CLICKED, new ClickedEventConverter());
    }


    private final Map<EventType, String> typeNames = new HashMap<EventType, String>();
    private final Map<String, EventType> typesByName = new HashMap<String, EventType>();
    /**
     * Lookup uses the exact runtime class from getClass, so an instance of a subclass of these
     * event classes has no entry.
     */
    private final Map<Class<? extends Event>, EventType> typesByClass = new HashMap<Class<? extends Event>, EventType>();
    {
        typeNames.put(EventType.IMPRESSION, "IMPRESSION");
        typesByName.put("IMPRESSION", EventType.IMPRESSION);

        typeNames.put(EventType.REQUESTED, "REQUESTED");
        typesByName.put("REQUESTED", EventType.REQUESTED);

        typeNames.put(EventType.RETRIEVED, "RETRIEVED");
        typesByName.put("RETRIEVED", EventType.RETRIEVED);

        typeNames.put(EventType.SUITABLE, "SUITABLE");
        typesByName.put("SUITABLE", EventType.SUITABLE);

        typeNames.put(EventType.TIMEOUT, "TIMEOUT");
        typesByName.put("TIMEOUT", EventType.TIMEOUT);

        typeNames.put(EventType.CLICKED, "CLICKED");
        typesByName.put("CLICKED", EventType.CLICKED);

        typesByClass.put(ImpressionEvent.class, EventType.IMPRESSION);
        typesByClass.put(RequestedEvent.class, EventType.REQUESTED);
        typesByClass.put(RetrievedEvent.class, EventType.RETRIEVED);
        typesByClass.put(SuitableEvent.class, EventType.SUITABLE);
        typesByClass.put(TimeoutEvent.class, EventType.TIMEOUT);
        typesByClass.put(BatchJob.class, EventType.CLICKED);
    }




    private Event parseEvent(String json) throws LoadException
    {
        try
        {
            JSONObject obj = new JSONObject(json);
            // The envelope name is matched case-sensitively against the six registered strings,
            // e.g. "CLICKED".
            EventType eventType = typesByName.get(obj.getString("event-type"));
            Converter<? extends Event, String> converter = converters.get(eventType);
            // The body is turned back into text because each body converter decodes from a String.
            return converter.decode(obj.get("event").toString());

        }
        catch (JSONException e){
            log.error("ERROR:", e);
            throw new LoadException("Failed to convert");
        }
    }

    private  String toJson(Event event)throws LoadException
    {
        try
        {
            JSONObject obj = new JSONObject();

            EventType eventType = typesByClass.get(event.getClass());
            obj.put("event-type", typeNames.get(eventType));

            // The raw Converter cast lets an Event be passed to a wildcard-typed converter. Its
            // JSON string is parsed so the body nests as an object, e.g.
            // {"event-type":"REQUESTED","event":{"sequence":1,"time":...,"launchType":...}}.
            JSONObject eventJson = new JSONObject((String) ((Converter) converters.get(eventType)).encode(event));

            obj.put("event", eventJson);

            return obj.toString();
        }

        catch (JSONException e){
            log.error("ERROR:", e);
            throw new LoadException("Failed to convert");
        }
    }

    @Override
    public Object encode(Object value) throws LoadException {
        return toJson((Event) value);
    }

    @Override
    public Object decode(Object json) throws LoadException {
        return parseEvent((String) json);
    }
}
