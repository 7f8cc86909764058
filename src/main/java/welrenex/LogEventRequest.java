/*
 * An immutable holder that bundles a list of log records with the sender's identifying fields and
 * a call string. It only stores what the constructor got and returns it unchanged. The record list
 * is kept as passed, not copied, so any later change to it by the caller shows through getRecords.
 */
package welrenex;

import java.util.List;

/**
 * One batch of log records for the log server, with the sender's config version, API key, build
 * and device id.
 */
public final class LogEventRequest {

    private final String configVersion;
    private final List<LogRecord> records;
    private final String apiKey;
    private final int buildNumber;
    private final String buildId;
    private final String deviceId;
    private final String call;

    public LogEventRequest(String configVersion, List<LogRecord> records, String apiKey, int buildNumber,
            String buildId, String deviceId, String call) {
        this.configVersion = configVersion;
        this.records = records;
        this.apiKey = apiKey;
        this.buildNumber = buildNumber;
        this.buildId = buildId;
        this.deviceId = deviceId;
        this.call = call;
    }

    public String getConfigVersion() {
        return configVersion;
    }

    public List<LogRecord> getRecords() {
        return records;
    }

    public String getApiKey() {
        return apiKey;
    }

    public int getBuildNumber() {
        return buildNumber;
    }

    public String getBuildId() {
        return buildId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getCall() {
        return call;
    }
}
