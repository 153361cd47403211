package com.google.android.gms.ads.reward;

/**
 * Stand-in for the Mobile Ads SDK's reward item (the app only receives it).
 */
public interface RewardItem {
}
