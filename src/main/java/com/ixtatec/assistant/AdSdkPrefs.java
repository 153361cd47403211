package com.ixtatec.assistant;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The ad code's own settings (preferences "ad_sdk").
 */
public class AdSdkPrefs {
    private final SharedPreferences prefs;

    private AdSdkPrefs(Context context) {
        prefs = PreferencesRegistry.getInstance().getPreferences(context, "ad_sdk");
    }

    public static AdSdkPrefs getInstance(Context context) {
        return new AdSdkPrefs(context);
    }

    public int getInt2(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public void putInt2(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }
}
