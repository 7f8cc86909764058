/*
 * Contract for an ad client: it logs impressions, list events and requests, exposes settings and a
 * key-value store, and can be started with a callback, resumed or asked to update its config.
 */
package welrenex;

import java.io.Serializable;
import java.util.List;

public interface AdClient {

    void logImpression(AdConfig4 source, int adType, AdEvent event, String clientVersion,
                 int partnerIndex);

    void logListEvent(List<Integer> ids, AdEvent event);

    void logRequested(AdEvent event);

    ClientSettings getSettings();

    void resume();

    void requestConfigUpdate();

    void start(Mapper<Void, Boolean> callback);

    Cache<String, Serializable> getStore();

}
