// Stand-in for the com.vungle.publisher SDK's ad event listener.
package com.vungle.publisher;

import android.support.annotation.NonNull;

public interface VungleAdEventListener {

    void onAdAvailabilityUpdate(@NonNull String placementId, boolean available);

    void onAdStart(@NonNull String placementId);

    void onAdEnd(@NonNull String placementId, boolean endedEarly, boolean clickedThrough);

    void onUnableToPlayAd(@NonNull String placementId, String reason);
}
