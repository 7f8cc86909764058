package welrenex;

import java.io.Serializable;
import java.util.List;

/**
 * Requests ads and dispatches ad events; it is started and stopped explicitly.
 */
public interface AdClient {

    void request(AdConfig4 config, int size, AdEvent what, String origin,
                 int at);

    void dispatch(List<Integer> ids, AdEvent event);

    void dispatch(AdEvent what);

    ClientSettings getSettings();

    void start();

    void stop();

    void request(Mapper<Void, Boolean> ipReady);

    Cache<String, Serializable> getCache();

}
