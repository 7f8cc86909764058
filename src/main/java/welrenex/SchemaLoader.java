/*
 * Fetches a schema set's JSON by id and turns each top-level entry into an AdSchema, keyed by
 * AdType.valueOf of the entry name. Engine type 2 gets a TemplatedAdSchema with a second, player
 * template; every other engine type gets a DefaultAdSchema. The two static helpers build the
 * templates and the string maps for headers, macros and extras. Fetch failures, malformed JSON and
 * unknown type names all end as LoadException, so callers handle one failure type.
 */
package welrenex;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads a schema set by its id from the ad server (GET schemas/ID at AdContext.getServerUrl()).
 * The set is a JSON object with a schema per ad type name: {"engineType": 1-4, "renderType": n,
 * "template": T, "playerTemplate": T (engine 2 only), "extras": {...}}, where a template T is
 * {"name", "markup" (the URL it requests), "impressionUrl", "headers": {...}, "macros": {...}}.
 */
public final class SchemaLoader extends AbstractValueSource<String, Map<AdType, AdSchema>> {

    @Override
    public Map<AdType, AdSchema> load(String id) throws LoadException {
        String json;
        try {
            // The id is URL-encoded, so characters such as '/' or spaces stay inside one path
            // segment; no extra request headers are sent.
            json = WebUtil.fetchString(new URL(AdContext.getServerUrl() + "schemas/" + URLEncoder.encode(id, "UTF-8")),
                    new HashMap<String, String>());
        } catch (IOException | UnauthorizedException e) {
            throw new LoadException("Cannot fetch schema set " + id, e);
        }
        try {
            JSONObject set = new JSONObject(json);
            Map<AdType, AdSchema> schemas = new HashMap<AdType, AdSchema>();
            // Each key must be an exact AdType constant name; one unknown name makes valueOf throw
            // IllegalArgumentException, and the whole set fails, not just that entry.
            for (Iterator<String> types = set.keys(); types.hasNext();) {
                String type = types.next();
                JSONObject schema = set.getJSONObject(type);
                // engineType and renderType are required; getInt throws JSONException when either
                // is missing or not a number.
                int engineType = schema.getInt("engineType");
                int renderType = schema.getInt("renderType");
                AdTemplate template = template(schema.getJSONObject("template"));
                // extras is optional; when it is absent the schema gets an empty map, not null.
                Map<String, String> extras = strings(schema.optJSONObject("extras"));
                // Only engine type 2 reads playerTemplate, and for it the field is required; other
                // engine types ignore it even when present.
                schemas.put(AdType.valueOf(type), engineType == 2
                        ? new TemplatedAdSchema(engineType, renderType, template,
                                template(schema.getJSONObject("playerTemplate")), extras)
                        : new DefaultAdSchema(engineType, renderType, template, extras));
            }
            return schemas;
        } catch (JSONException | IllegalArgumentException e) {
            throw new LoadException("Unreadable schema set " + id, e);
        }
    }

    private static AdTemplate template(JSONObject json) throws JSONException {
        // markup is the only required template field; optString turns a missing name or
        // impressionUrl into an empty string.
        return new AdTemplate(json.optString("name"), json.getString("markup"), json.optString("impressionUrl"),
                strings(json.optJSONObject("headers")), strings(json.optJSONObject("macros")));
    }

    /**
     * A null object, as optJSONObject returns for an absent field, gives an empty mutable map, so
     * callers never need a null check.
     */
    private static Map<String, String> strings(JSONObject json) throws JSONException {
        Map<String, String> values = new HashMap<String, String>();
        if (json != null) {
            for (Iterator<String> keys = json.keys(); keys.hasNext();) {
                String key = keys.next();
                values.put(key, json.getString(key));
            }
        }
        return values;
    }
}
