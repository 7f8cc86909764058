package welrenex;

public interface ConfigProvider {
    /**
     * Supplies the current AdConfig2.
     */
    AdConfig2 getConfig();
}
