package com.melvabex.sandbox.utilities;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.ixtatec.assistant.sdk.BoxApplication;
import com.melvabex.sandbox.SandboxLauncher;
import com.melvabex.sandbox.service.SandboxHost;

import java.util.HashMap;
import java.util.Map;

/**
 * The sandbox's own settings, kept in the host's shared preferences. Values not stored yet come
 * from the defaults the host gives through SandboxHost.getSettings().
 */
public class ConfigPreferences {
    private static final String PREFERENCES_NAME = "sandbox_config";

    private static ConfigPreferences instance;

    private final SharedPreferences preferences;
    private final Map<String, Object> defaults = new HashMap<>();

    /**
     * Fills the map it is given with default values.
     */
    public interface ConfigListener {
        void onChanged(Map<String, Object> stringObjectMap);
    }

    private ConfigPreferences(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (context instanceof SandboxHost && ((SandboxHost) context).getSettings() != null) {
            ((SandboxHost) context).getSettings().onChanged(defaults);
        }
    }

    public static synchronized ConfigPreferences getInstance() {
        if (instance == null) {
            Application application = BoxApplication.getInstance();
            instance = new ConfigPreferences(application != null ? application : SandboxLauncher.getApplication());
        }
        return instance;
    }

    public boolean contains(String key) {
        return preferences.contains(key);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void putBoolean2(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public String getStringOrDefault(String key) {
        Object defaultValue = defaults.get(key);
        return preferences.getString(key, defaultValue instanceof String ? (String) defaultValue : null);
    }

    public int getIntOrDefault(String key) {
        Object defaultValue = defaults.get(key);
        return preferences.getInt(key, defaultValue instanceof Integer ? (Integer) defaultValue : 0);
    }

    public void putString3(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void putInt3(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }
}
