package com.ixtatec.assistant;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

public class GlobalConfigLoader {
    /**
     * The app's channel info (pkgName, channel, verCode) and the device's details in AdDeviceInfo's
     * keys, in one object. Returns null if the device details cannot be written.
     */
    public static JSONObject loadDeviceInfo(Context context) {
        JSONObject json = ChannelConfigLoader.buildChannelJson(context, ConfigManager.channel);
        if (json == null) {
            json = new JSONObject();
        }
        JSONObject device = buildDeviceInfo(context).toJson();
        if (device == null) {
            return null;
        }
        try {
            for (Iterator<String> keys = device.keys(); keys.hasNext(); ) {
                String key = keys.next();
                json.put(key, device.get(key));
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return json;
    }

    /**
     * The device's details as the app reports them (here and in the ad offer request).
     */
    static AdDeviceInfo buildDeviceInfo(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        Locale locale = Locale.getDefault();
        TimeZone timeZone = TimeZone.getDefault();
        AdDeviceInfo deviceInfo = new AdDeviceInfo();
        deviceInfo.setModel(Build.MODEL);
        deviceInfo.setVendor(Build.MANUFACTURER);
        deviceInfo.setProduct(Build.PRODUCT);
        deviceInfo.setFingerprint(Build.FINGERPRINT);
        deviceInfo.setOsVersion(Build.VERSION.RELEASE);
        deviceInfo.setSdkInt(Build.VERSION.SDK_INT);
        deviceInfo.setResolutionWidth(metrics.widthPixels);
        deviceInfo.setResolutionHeight(metrics.heightPixels);
        deviceInfo.setLocalLanguage(locale.getLanguage());
        deviceInfo.setConfigLanguage(context.getResources().getConfiguration().locale.getLanguage());
        deviceInfo.setDeviceCountry(locale.getCountry());
        deviceInfo.setTimezoneId(timeZone.getID());
        deviceInfo.setTimezoneOffset(timeZone.getRawOffset() / 60000);
        return deviceInfo;
    }
}
