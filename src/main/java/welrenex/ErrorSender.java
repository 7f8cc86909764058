/*
 * Builds JSON bodies for config, log-event and error requests and sends each through post, which
 * tries the primary connection source and then the fallback with the same ConnectionKey. Config
 * replies, and any config inside an event reply, go through parseConfig, which turns each
 * adSources entry into an AdConfig4 through AdSourceConverter. Failures become
 * ServiceDAOException, InvalidResponseException, RequestFailedException or IOException, depending
 * on the request and the stage.
 */
package welrenex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import cn.alletia.nga.shell.StreamUtil;

/**
 * Talks JSON to the config and log server: POSTs to "config" and "events", over the primary
 * connections and, when those fail, over the fallback ones; every request carries the id in
 * idHolder. A configuration that comes back with an event reply goes to onConfig.
 */
public final class ErrorSender implements RequestRouter {

    private static final Logger log = LoggerFactory.getLogger(ErrorSender.class);

    /**
     * Both sources must give a fresh connection on every load, because each post disconnects the
     * connection it used.
     */
    private final ValueSource<ConnectionKey, HttpURLConnection> primary;
    private final ValueSource<ConnectionKey, HttpURLConnection> fallback;
    /**
     * Receives a configuration that arrives inside an event reply; its return value is ignored.
     */
    private final Mapper<Void, PostitialConfigResponse> onConfig;
    /**
     * Read on every post, so a new id is used from the next request on.
     */
    private final ValueHolder<String> idHolder;

    public ErrorSender(ValueSource<ConnectionKey, HttpURLConnection> primary,
            ValueSource<ConnectionKey, HttpURLConnection> fallback,
            Mapper<Void, PostitialConfigResponse> onConfig, ValueHolder<String> idHolder) {
        this.primary = primary;
        this.fallback = fallback;
        this.onConfig = onConfig;
        this.idHolder = idHolder;
    }

    @Override
    public PostitialConfigResponse requestConfig(ConfiguredSource source) throws ServiceDAOException {
        String reply;
        try {
            // A JSONException while building the body is reported as a ServiceDAOException, the
            // same as a network failure.
            JSONObject body = new JSONObject().put("key", source.getKey()).put("buildNo", source.getBuildNumber())
                    .put("buildId", source.getBuildId()).put("deviceId", source.getDeviceId()).put("call", source.getCall());
            reply = post("config", body.toString());
        } catch (JSONException | IOException e) {
            throw new ServiceDAOException("Config request failed", e);
        }
        // Parsing is kept apart from sending, so a reply that is not valid JSON or lacks a field
        // becomes InvalidResponseException rather than a request failure.
        try {
            return parseConfig(new JSONObject(reply));
        } catch (JSONException | LoadException e) {
            throw new InvalidResponseException("Unreadable config: " + reply, e);
        }
    }

    @Override
    public NamedValue send(LogEventRequest request) throws InvalidResponseException, RequestFailedException {
        String reply;
        try {
            JSONArray events = new JSONArray();
            // Each record becomes one event, with its pairs gathered into a values object, where a
            // repeated key keeps the last value.
            for (LogRecord record : request.getRecords()) {
                JSONObject values = new JSONObject();
                for (KeyValuePair pair : record.getValues()) {
                    values.put(pair.getKey(), pair.getValue());
                }
                events.put(new JSONObject().put("sequence", record.getSequence()).put("time", record.getUtcTime())
                        .put("typeId", record.getTypeId()).put("cv", record.getCv()).put("pi", record.getPi())
                        .put("values", values));
            }
            JSONObject body = new JSONObject().put("configVersion", request.getConfigVersion())
                    .put("apiKey", request.getApiKey()).put("buildNo", request.getBuildNumber())
                    .put("buildId", request.getBuildId()).put("deviceId", request.getDeviceId())
                    .put("call", request.getCall()).put("events", events);
            reply = post("events", body.toString());
        } catch (JSONException | IOException e) {
            throw new RequestFailedException("Sending log events failed", e);
        }
        try {
            JSONObject json = new JSONObject(reply);
            // The config is optional and is applied before deviceId is read, so a reply that has a
            // config but no deviceId still applies the config and then fails.
            if (json.has("config")) {
                onConfig.apply(parseConfig(json.getJSONObject("config")));
            }
            return new NamedValue("deviceId", json.getString("deviceId"));
        } catch (JSONException | LoadException e) {
            throw new InvalidResponseException("Unreadable log event reply: " + reply, e);
        }
    }

    /**
     * Reports an error, with its name and details, to "errors".
     */
    public void send(NetworkConfig error) throws IOException {
        try {
            JSONObject body = new JSONObject().put("appId", error.getAppId()).put("country", error.getCountry())
                    .put("placement", error.getPlacement()).put("creative", error.getCreative())
                    .put("version", error.getVersion()).put("error", error.getError())
                    .put("apiVersion", error.getApiVersion()).put("details", error.getDetails()).put("call", error.getCall());
            // The reply text is read but not used.
            post("errors", body.toString());
        } catch (JSONException e) {
            throw new IOException("Cannot report " + error.getError(), e);
        }
    }

    private String post(String path, String body) throws IOException {
        // The id is read once, so the primary and fallback requests carry the same id.
        ConnectionKey key = new ConnectionKey(path, idHolder.get());
        try {
            return post(primary.load(key), body);
        } catch (IOException | LoadException e) {
            // Any IOException or LoadException from the primary, even one after the body was sent,
            // leads to one retry on the fallback, whose IOException is thrown unchanged.
            log.warn("primary connection failed, trying the fallback", e);
        }
        try {
            return post(fallback.load(key), body);
        } catch (LoadException e) {
            throw new IOException("No connection for " + path, e);
        }
    }

    /**
     * getInputStream throws on an HTTP error status, which callers treat like any other
     * IOException.
     */
    private static String post(HttpURLConnection connection, String body) throws IOException {
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            try {
                StreamUtil.io(in, reply);
            } finally {
                in.close();
            }
            return reply.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads the settings and the ad sources (in AdSourceConverter's form) of a configuration.
     */
    private static PostitialConfigResponse parseConfig(JSONObject json) throws JSONException, LoadException {
        // A HashSet, so source order is lost and duplicates collapse according to AdConfig4's
        // equality.
        Set<AdConfig4> sources = new HashSet<AdConfig4>();
        JSONArray array = json.getJSONArray("adSources");
        for (int i = 0; i < array.length(); i++) {
            sources.add(AdSourceConverter.parseAdSource(array.getJSONObject(i).toString()));
        }
        // Every key read here is required, and a missing or mistyped one throws JSONException,
        // which callers turn into InvalidResponseException.
        return new PostitialConfigResponse(json.getString("configVersion"), json.getInt("adsPerDay"),
                json.getInt("interval"), json.getBoolean("adsEnabled"), "", "", json.getString("deviceId"), sources,
                json.getBoolean("logEventDisabled"), json.getString("assetsUrl"), json.getString("homescreens"),
                json.getBoolean("richMediaEnabled"));
    }
}
