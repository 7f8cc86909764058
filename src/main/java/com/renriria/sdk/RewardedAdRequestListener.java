package com.renriria.sdk;

/**
 * Listener that a RewardedAdRequest calls when its creative reports a reward.
 */
public interface RewardedAdRequestListener extends AdRequestListener {
    /**
     * Notification that user should be rewarded as per the completion of user interaction with Ad creative.
     */
    void shouldRewardUser();
}
