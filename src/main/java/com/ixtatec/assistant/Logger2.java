/*
 * Logs debug and warning messages under a tag built from the calling class, method and line. Each
 * call is gated by its static flag. When a LogHandler is set, it receives the message instead of
 * android.util.Log.
 */
package com.ixtatec.assistant;

import android.text.TextUtils;
import android.util.Log;

public class Logger2 {

    public static String tag = "";

    public static boolean debugEnabled = false;
    public static boolean infoEnabled = false;
    public static boolean verboseEnabled = false;
    public static boolean logEnabled = false;
    public static boolean warnEnabled = false;
    public static boolean errorEnabled = false;

    public static LogHandler handler = null;

    public interface LogHandler {

        void debug(String tag, String msg);

        void warn(String tag, String msg);
    }

    public static StackTraceElement getCallerElement() {
        StackTraceElement[] traces = Thread.currentThread().getStackTrace();
        // The fixed index assumes getCallerElement is called directly from debug or warn. Called
        // from anywhere else, it returns a different frame.
        return traces[4];
    }

    /**
     * Example: class com.ixtatec.assistant.Foo, method bar, line 42 gives "Foo.bar(L:42)", or
     * "App:Foo.bar(L:42)" when tag is "App".
     */
    private static String formatLocation(StackTraceElement caller) {
        String tag = caller.getClassName();
        // Keeps only the text after the last dot. A name with no dot stays whole because
        // lastIndexOf returns -1.
        tag = tag.substring(tag.lastIndexOf(".") + 1);
        tag = String.format("%s.%s(L:%d)", tag, caller.getMethodName(), caller.getLineNumber());
        return !TextUtils.isEmpty(Logger2.tag) ? Logger2.tag + ":" + tag : tag;
    }


    public static void debug(final String msg) {
        if (debugEnabled) {
            final StackTraceElement caller = getCallerElement();
            final String tag = formatLocation(caller);
            // A non-null handler replaces Log entirely, so nothing reaches logcat in that case.
            if (handler != null) {
                handler.debug(tag, msg);
            } else {
                Log.d(tag, msg);
            }
        }
    }


    public static void warn(final String msg) {
        if (warnEnabled) {
            final StackTraceElement caller = getCallerElement();
            final String tag = formatLocation(caller);
            if (handler != null) {
                handler.warn(tag, msg);
            } else {
                Log.w(tag, msg);
            }
        }
    }

}
