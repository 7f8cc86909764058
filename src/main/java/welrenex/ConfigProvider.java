package welrenex;

public interface ConfigProvider {
    /**
     * Supplies the current AdSourceLoader.
     */
    AdSourceLoader getLoader();
}
