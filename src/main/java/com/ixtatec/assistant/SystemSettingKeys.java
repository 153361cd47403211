package com.ixtatec.assistant;

import android.provider.Settings;

import java.lang.ref.SoftReference;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

public class SystemSettingKeys {

    private static SoftReference<Set<String>> cachedSystemKeys;

    /**
     * Collects the values of public static final String fields of Settings.System. The masks 16, 8
     * and 1 are the final, static and public modifier bits. A reflection failure keeps whatever
     * was added so far.
     */
    private static void collectSystemSettingKeys(Set<String> output_keys) {
        try {
            Field[] system_keys = Settings.System.class.getDeclaredFields();
            if (system_keys != null) {
                for (Field key : system_keys) {
                    if ((key.getModifiers() & 16) != 0 && (key.getModifiers() & 8) != 0 && (key.getModifiers() & 1) != 0 && key.getType() == String.class) {
                        output_keys.add((String) key.get(null));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Double-checked build of the key set, held softly so it can be rebuilt after the collector
     * reclaims it. The contains check uses the local reference, so it cannot see null mid-call.
     */
    public static boolean isSystemSettingKey(String key) {
        Set<String> cache = null;
        if (cachedSystemKeys != null) {
            cache = (Set) cachedSystemKeys.get();
        }
        if (cache == null) {
            synchronized (SystemSettingKeys.class) {
                if (cachedSystemKeys != null) {
                    cache = (Set) cachedSystemKeys.get();
                }
                if (cache == null) {
                    cache = new HashSet<>();
                    collectSystemSettingKeys(cache);
                    cachedSystemKeys = new SoftReference<>(cache);
                }
            }
        }
        return cache.contains(key);
    }
}
