/*
 * Builds a JSON object with the running package's name, a channel string and its version code. The
 * channel comes from the "gg_channel" manifest meta-data entry, or the caller's key when that
 * entry is missing. Any failure yields null rather than a partly filled object.
 */
package com.ixtatec.assistant;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.json.JSONObject;

public class ChannelConfigLoader {
    public static JSONObject buildChannelJson(Context context, String key) {
        JSONObject json = null;
        try {
            PackageManager pm = context.getPackageManager();

            // GET_META_DATA is needed for applicationInfo.metaData to be filled in; without it the
            // channel would always fall back to key.
            ApplicationInfo appInfo = pm.getPackageInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA)
                    .applicationInfo;

            // 读取渠道号
            String channel = appInfo.metaData != null
                    ? appInfo.metaData.getString("gg_channel", key) : key;

            json = new JSONObject();
            json.put("pkgName", context.getPackageName());
            json.put("channel", channel);

            // 版本号
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            json.put("verCode", packageInfo.versionCode);
        } catch (Exception e) {
            // Resetting to null discards any fields already put before the failure, so callers get
            // either all three keys or nothing.
            json = null;
        }
        return json;
    }
}
