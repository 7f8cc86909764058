/*
 * Adds a single reward callback to IADHandler for rewarded ad units.
 */
package io.presage;

import io.presage.ads.optinvideo.RewardItem;

/**
 * An IADHandler that also hears the reward of an ad unit that carries one.
 */
public interface IADRewardedHandler extends IADHandler {
    void onAdRewarded(RewardItem reward);
}
