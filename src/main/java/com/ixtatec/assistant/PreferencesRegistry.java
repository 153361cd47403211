package com.ixtatec.assistant;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Hands out the app's private preference files by name.
 */
public class PreferencesRegistry {
    private static final PreferencesRegistry instance = new PreferencesRegistry();

    public static PreferencesRegistry getInstance() {
        return instance;
    }

    public SharedPreferences getPreferences(Context context, String name) {
        return context.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
