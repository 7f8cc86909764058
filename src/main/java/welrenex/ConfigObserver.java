package welrenex;

/**
 * oldValue is null both on the replay at registration and when a key is first added.
 */
public interface ConfigObserver {
    /**
     * @param key field name
     * @param newValue will be new field value
     * @param oldValue will be previous field value or null in case 'initiate call'
     */
    void onValueChanged(String key, String newValue, String oldValue);
}
