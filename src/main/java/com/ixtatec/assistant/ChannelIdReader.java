/*
 * Returns the "gg_channel" manifest meta-data value of the running package, or "" when the key is
 * absent or the lookup fails.
 */
package com.ixtatec.assistant;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class ChannelIdReader {
    public static String getChannel(Context context) {
        String channel = "";
        try {
            PackageManager pm = context.getPackageManager();

            ApplicationInfo appInfo = pm.getPackageInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA)
                    .applicationInfo;

            // When the manifest has no meta-data at all, metaData is null and this throws; the
            // catch then leaves channel as "".
            channel = appInfo.metaData.getString("gg_channel", "");

        } catch (Exception e) {
            e.printStackTrace();
        }

        return channel;
    }
}
