/*
 * A reward as two strings, taken as they are from the ad unit's reward_name and reward_value. It
 * is never parsed.
 */
package io.presage.ads.optinvideo;

/**
 * The reward of an ad unit (its reward_name and reward_value), handed to an IADRewardedHandler.
 */
public class RewardItem {
    private final String rewardName;
    private final String rewardValue;

    public RewardItem(String rewardName, String rewardValue) {
        this.rewardName = rewardName;
        this.rewardValue = rewardValue;
    }

    public String getRewardName() {
        return rewardName;
    }

    public String getRewardValue() {
        return rewardValue;
    }
}
