/*
 * Callback for connectivity changes, registered through AdContext.registerNetworkListener.
 */
package welrenex;

/**
 * Told when the device's network connection changes.
 */
public interface Ad {
    void onNetworkChanged(boolean connected);
}
