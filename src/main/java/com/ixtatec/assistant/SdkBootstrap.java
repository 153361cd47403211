/*
 * Starts the upgrade launcher with the context, region and app key; the other parameters are not
 * passed on.
 */
package com.ixtatec.assistant;

import android.content.Context;

public class SdkBootstrap {

    public static void init(Context context, String region, String appkey, String channelJson, String regionCode, String appSecret) {
        UpgradeLauncher.launch(context, region, appkey);
    }
}
