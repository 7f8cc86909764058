/*
 * Chooses the active or fallback strategy for an ad event. The active strategy is returned only
 * when the device has rich media enabled, the event is INTERSTITIAL, AFTER_EXIT_HOME,
 * AFTER_EXIT_BACK or BANNER, and capStore reports a last termination of 0. Every other case yields
 * fallback. Each call returns a new instance.
 */
package welrenex;

public final class AdStrategySelector {

    private final AdTerminationTracker capStore;
    private final AdContext deviceInfo;

    public AdStrategySelector(AdContext deviceInfo, AdTerminationTracker capStore) {
        this.capStore = capStore;
        this.deviceInfo = deviceInfo;
    }

    public final AdStrategy select(AdEvent event) {
        if (deviceInfo.isRichMediaEnabled()) {
            boolean active;

            switch (event) {
                case INTERSTITIAL:
                case AFTER_EXIT_HOME:
                case AFTER_EXIT_BACK:
                    active = capStore.getLastTermination() == 0;
                    break;
                case BANNER:
                    active = capStore.getLastTermination() == 0;
                    break;
                default:
                    // Any event not listed above always falls back, whatever the termination
                    // value.
                    active = false;
            }

            if (active) {
                return new ActiveAdStrategy();
            } else {
                return new FallbackAdStrategy();
            }
        } else {
            return new FallbackAdStrategy();
        }
    }

}
