/*
 * Starts the Google Mobile Ads SDK at most once per process. The static flag is set after the
 * first call, so later calls do nothing, and the synchronized method keeps two threads from both
 * initializing.
 */
package com.ixtatec.assistant;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.ads.MobileAds;

public class AdInitializer {

    private static volatile boolean initialized = false;

    public synchronized static void initialize(Context context, String adMobAppId) {

        if (!initialized) {
            //初始化 AdMob
            if (TextUtils.isEmpty(adMobAppId)) {
                // An empty or null id is logged at error level, and initialization still goes
                // ahead with the fixed id below.
                Logger.error("AdMobSDK", "init AdMobSDK: ADMOB_APP_ID is null !!!!!!!!!!!!!!");
                adMobAppId = "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX";
                // Both branches pass the application context rather than the context they were
                // given.
                MobileAds.initialize(context.getApplicationContext(), adMobAppId);
            } else {
                Logger.error("AdMobSDK", "init AdMobSDK: ADMOB_APP_ID is " + adMobAppId);
                MobileAds.initialize(context.getApplicationContext(), adMobAppId);
            }
            initialized = true;
        }

    }
}
