/*
 * Process-wide static holder for the app key, the remote and local config objects, the channel,
 * the debug flag and the sandbox token. Each setter just overwrites its field, and Logger reads
 * debugEnabled before emitting anything.
 */
package com.ixtatec.assistant;

import org.json.JSONObject;

public class ConfigManager {
    public static String appKey = "";
    public static JSONObject remoteConfig = null;
    public static JSONObject localConfig = null;

    public static String channel = "";
    /**
     * Gates every Logger method; it starts false, so nothing is logged until setDebugEnabled(true)
     * is called.
     */
    public static boolean debugEnabled = false;
    /**
     * The logged-in account's server token, for the sandboxed game; "" when logged out.
     */
    public static String sandboxToken = "";

    public static void setChannel(String ch) {
        channel = ch;
    }

    public static void setConfig(String key, JSONObject remote, JSONObject local) {
        appKey = key;
        remoteConfig = remote;
        localConfig = local;
    }

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static void setSandboxToken(String token) {
        sandboxToken = token;
    }
}
