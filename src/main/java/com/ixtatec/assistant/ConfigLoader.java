/*
 * Loader that starts at construction, requests "/box/app/get_config" off the main thread and
 * parses the JSON into ConfigBean with Gson.
 */
package com.ixtatec.assistant;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.google.gson.Gson;
import com.ixtatec.assistant.sdk.bean.ConfigBean;

public class ConfigLoader extends AsyncTaskLoader {
    public ConfigLoader(Context context) {
        super(context);
        forceLoad();
    }

    public ConfigBean loadConfig() {
        ConfigBean config = null;
        try {
            String json = ApiClient.request("/box/app/get_config", null);
            config = new Gson().fromJson(json, ConfigBean.class);
        } catch (Exception e) {
            // A request or parse failure is printed and yields null, so callers must check for it.
            e.printStackTrace();
        }
        return config;
    }

    @Override
    public Object loadInBackground() {
        return loadConfig();
    }
}
