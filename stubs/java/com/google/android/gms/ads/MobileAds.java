package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

/**
 * Stand-in for the Google Mobile Ads SDK (play-services-ads, the pre-v18 API the app calls). No
 * ad network is reached: every request is answered on the main thread with a test ad for its unit
 * id, or with a failure, as {@link #fill} is set.
 */
public class MobileAds {
    /**
     * The stand-in's switch: true, requests load; false, they fail with {@link #errorCode}.
     */
    public static boolean fill = true;
    /**
     * The code a failed request reports (3 is the SDK's "no fill").
     */
    public static int errorCode = 3;

    private static String applicationId;
    private static RewardedVideoAd rewardedVideoAd;

    public static void initialize(Context context, String appId) {
        applicationId = appId;
    }

    /**
     * One rewarded video instance per process, as in the SDK.
     */
    public static synchronized RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        if (rewardedVideoAd == null) {
            rewardedVideoAd = new RewardedVideoAd();
        }
        return rewardedVideoAd;
    }

    /**
     * Answers a request on the main thread: runs onLoad when the stand-in fills, else
     * onFail with the error code.
     */
    static void answer(final Runnable onLoad, final AdListener onFail) {
        new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (fill) {
                    onLoad.run();
                } else if (onFail != null) {
                    onFail.onAdFailedToLoad(errorCode);
                }
            }
        });
    }
}
