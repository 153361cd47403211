/*
 * Wraps android.util.Log so that nothing is written unless ConfigManager.debugEnabled is true. The
 * tag-taking methods log under the caller's tag. The format variants use the fixed "iplay" tag,
 * build the message with String.format, and also need Log.isLoggable to pass for that tag and
 * level.
 */
package com.ixtatec.assistant;

import android.util.Log;

/**
 * 日志的输出类
 */
public class Logger {
    private static String TAG = "iplay";

    public static void info(String tag, String log) {
        if (ConfigManager.debugEnabled) {
            Log.i(tag, log);
        }
    }

    public static void debugFormat(String format, Object... args) {
        if (ConfigManager.debugEnabled) {
            // The isLoggable check runs before formatting, so a level that is switched off skips
            // the String.format cost; the system's default threshold is INFO, so debug output here
            // usually also needs the tag's level lowered.
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, String.format(format, args));
            }
        }
    }

    public static void warn(String tag, String log) {
        if (ConfigManager.debugEnabled) {
            Log.w(tag, log);
        }
    }

    public static void errorFormat(String format, Object... args) {
        if (ConfigManager.debugEnabled) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, String.format(format, args));
            }
        }
    }

    public static void debug(String tag, String log) {
        if (ConfigManager.debugEnabled) {
            Log.d(tag, log);
        }
    }

    public static void verbose(String tag, String log) {
        if (ConfigManager.debugEnabled) {
            Log.v(tag, log);
        }
    }

    public static void error(String tag, String log) {
        if (ConfigManager.debugEnabled) {
            Log.e(tag, log);
        }
    }
}
