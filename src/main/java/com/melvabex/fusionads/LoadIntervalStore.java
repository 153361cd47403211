/*
 * Saves, for each slot, the wall-clock time of its last delivered ads in the "interval"
 * preferences. A slot named in the policy's preload ids is also recorded as the latest priority
 * slot.
 */
package com.melvabex.fusionads;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixtatec.assistant.AdConfigResponse;
import com.ixtatec.assistant.AdPolicyManager;
import com.ixtatec.assistant.PreferencesRegistry;

import java.util.List;

public class LoadIntervalStore {
    private static volatile LoadIntervalStore instance;
    private Context appContext;

    private LoadIntervalStore(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Double-checked locking on a volatile field builds one instance; only the first caller's
     * context is used, and only its application context is held.
     */
    public static LoadIntervalStore getInstance(Context context) {
        if (instance == null) {
            synchronized (LoadIntervalStore.class) {
                if (instance == null) {
                    instance = new LoadIntervalStore(context);
                }
            }
        }
        return instance;
    }

    /**
     * Returns false when there is no policy yet or it has no preload id list.
     */
    private boolean isInPriorityList(int slotId) {
        AdConfigResponse response = AdPolicyManager.getInstance(appContext).getPolicy();
        if (response != null) {
            List<Integer> list = response.getPreloadIds();
            return list != null && list.contains(slotId);
        }
        return false;
    }

    public void saveInterval(int slotId, long timeMillis) {
        SharedPreferences sp = PreferencesRegistry.getInstance().getPreferences(appContext, "interval");
        SharedPreferences.Editor editor = sp.edit();

        // Priority slots also overwrite "lp" and "st", so these keys always hold the most recent
        // priority slot and its time.
        if (isInPriorityList(slotId)) {
            editor.putInt("lp", slotId);
            editor.putLong("st", timeMillis);
        }

        // The per-slot key is the slot id in decimal; slot 12 is stored under "12".
        String key = String.valueOf(slotId);
        editor.putLong(key, timeMillis);

        // apply writes asynchronously, so a read right after this may not see the new values on
        // disk.
        editor.apply();
    }
}
