/*
 * An immutable value passed to requestConfig; ErrorSender sends its fields under the keys key,
 * buildNo, buildId, deviceId and call.
 */
package welrenex;

/**
 * A config request: the app's key, the SDK build, the device id the server gave last time and the
 * call ("2" first, "0" when asking again after a failure).
 */
public final class ConfiguredSource {

    private final String key;
    private final int buildNumber;
    private final String buildId;
    /**
     * Sent as it is; this class does not check it for null.
     */
    private final String deviceId;
    private final String call;

    public ConfiguredSource(String key, int buildNumber, String buildId, String deviceId, String call) {
        this.key = key;
        this.buildNumber = buildNumber;
        this.buildId = buildId;
        this.deviceId = deviceId;
        this.call = call;
    }

    public String getKey() {
        return key;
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
