/*
 * Supplies a ConfigPreferences listener that puts default values into the map it is given: guide
 * page not shown, version code 0 and an empty set of supported apps.
 */
package com.ixtatec.assistant.sandbox;

import android.content.Context;

import com.melvabex.sandbox.utilities.ConfigPreferences;

import java.util.HashSet;
import java.util.Map;

public  class SandboxInfoFactory {

    /**
     * Each call returns a new DefaultsProvider.
     */
    public static ConfigPreferences.ConfigListener createDefaults(Context context){
        return new DefaultsProvider();
    }

    public static class DefaultsProvider implements ConfigPreferences.ConfigListener {
        @Override
        public void onChanged(Map<String, Object> stringObjectMap) {
            // Existing values under these three keys are overwritten each time onChanged runs.
            stringObjectMap.put("has_show_guide_page", false);
            stringObjectMap.put("version_code", 0);
            stringObjectMap.put("plugin_support_apps", new HashSet<String>());
        }
    }


}
