/*
 * Callbacks reporting whether initialization succeeded, or failed with an AdZoneError.
 */
package com.renriria.sdk;

public interface InitializationListener {
    void onSuccess();
    void onFailure(AdZoneError error);
}
