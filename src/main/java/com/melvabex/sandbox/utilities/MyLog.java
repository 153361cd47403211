/*
 * Offers logging entry points at each level, in four argument shapes: format only, category with
 * format, category with Throwable, and category with message and Throwable. Callers still build
 * every argument, including the varargs array, before the call.
 */
package com.melvabex.sandbox.utilities;

import android.os.Process;

/**
 * All logging methods are no-ops.
 */
public class MyLog {
    /**
     * Built once when the class loads, from fixed text plus the process id. For example, pid 4321
     * gives Sandbox:4321.
     */
    private static String TAG;

    static {
        TAG = "Sandbox";
        TAG = TAG + ":" + Process.myPid();
    }

    /**
     * The body is empty, so a null or malformed format string raises nothing and nothing is
     * formatted.
     */
    public static void e(String fmt, Object... args) {
    }

    public static void w(String fmt, Object... args) {
    }

    public static void d(String fmt, Object... args) {
    }

    public static void i(String fmt, Object... args) {
    }

    public static void v(String fmt, Object... args) {
    }

    public static void wtf(String fmt, Object... args) {
    }

    /**
     * The category variants take the category first, and the _e and _te variants add a Throwable.
     * None of these arguments is read.
     */
    public static void d_t(String category, String fmt, Object... args) {
    }

    public static void e_t(String category, String fmt, Object... args) {
    }

    public static void wtf_t(String category, String fmt, Object... args) {
    }

    public static void v_t(String category, String fmt, Object... args) {
    }

    public static void i_t(String category, String fmt, Object... args) {
    }

    public static void w_t(String category, String fmt, Object... args) {
    }

    public static void d_e(String category, Throwable msg, Object... args) {
    }

    public static void e_e(String category, Throwable msg, Object... args) {
    }

    public static void wtf_e(String category, Throwable msg, Object... args) {
    }

    public static void v_e(String category, Throwable msg, Object... args) {
    }

    public static void i_e(String category, Throwable msg, Object... args) {
    }

    public static void w_e(String category, Throwable msg, Object... args) {
    }

    public static void d_te(String category, String msg, Throwable t, Object... args) {
    }

    public static void w_te(String category, String msg, Throwable t, Object... args) {
    }

    public static void v_te(String category, String msg, Throwable t, Object... args) {
    }

    public static void e_te(String category, String msg, Throwable t, Object... args) {
    }

    public static void i_te(String category, String msg, Throwable t, Object... args) {
    }

    public static void wtf_te(String category, String msg, Throwable t, Object... args) {
    }

}
