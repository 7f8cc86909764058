// Stand-in for the mobile ads SDK's reward of a rewarded video (com.google.android.gms.ads.reward).
package com.google.android.gms.ads.reward;

public class RewardItem {
}
