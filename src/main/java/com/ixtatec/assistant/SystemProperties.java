/*
 * Looks up the hidden android.os.SystemProperties getters and setter by reflection once, when the
 * class loads. getLong returns the caller's default whenever the lookup or the call fails.
 */
package com.ixtatec.assistant;

import java.lang.reflect.Method;

public class SystemProperties {
    private static Class<?> systemPropertiesClass = null;
    private static Method getMethod = null;
    private static Method getIntMethod = null;
    private static Method getLongMethod = null;
    private static Method getBooleanMethod = null;
    private static Method setMethod = null;
    private static Method getWithDefaultMethod = null;

    public static long getLong(String name, long defaultValue) {
        long result = defaultValue;
        try {
            // If initMethods failed, getLongMethod may be null and invoke throws; the empty catch
            // turns that, and any reflection error, into the default value.
            result = (Long) getLongMethod.invoke(null, name, defaultValue);
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * The lookups run in order and the first missing method throws, leaving every later field
     * null. Example: if getInt is not found, getLongMethod stays null and getLong always returns
     * its default.
     */
    private static void initMethods() throws Exception {
        systemPropertiesClass = Class.forName("android.os.SystemProperties");
        getMethod = systemPropertiesClass.getDeclaredMethod("get", String.class);
        getMethod.setAccessible(true);

        getWithDefaultMethod = systemPropertiesClass.getDeclaredMethod("get", String.class, String.class);
        getWithDefaultMethod.setAccessible(true);

        getIntMethod = systemPropertiesClass.getDeclaredMethod("getInt", String.class, int.class);
        getIntMethod.setAccessible(true);

        getLongMethod = systemPropertiesClass.getDeclaredMethod("getLong", String.class, long.class);
        getLongMethod.setAccessible(true);

        getBooleanMethod = systemPropertiesClass.getDeclaredMethod("getBoolean", String.class, boolean.class);
        getBooleanMethod.setAccessible(true);

        setMethod = systemPropertiesClass.getDeclaredMethod("set", String.class, String.class);
        setMethod.setAccessible(true);
    }

    static {
        // A failure here is only printed, so the class still loads and getLong falls back to
        // defaults.
        try {
            initMethods();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
