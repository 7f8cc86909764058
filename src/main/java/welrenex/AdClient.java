package welrenex;

import java.io.Serializable;
import java.util.List;

/**
 * Requests ads and dispatches ad events; it is started and stopped explicitly.
 */
public interface AdClient {

    void logImpression(AdConfig4 config, int size, AdEvent what, String origin,
                 int at);

    void logListEvent(List<Integer> ids, AdEvent event);

    void logRequested(AdEvent what);

    ClientSettings getSettings();

    void resume();

    void requestConfigUpdate();

    void start(Mapper<Void, Boolean> ipReady);

    Cache<String, Serializable> getStore();

}
