/*
 * Keeps app-start and trigger counters, plus first-launch and exit timestamps, in the default
 * shared preferences, and decides from them whether a page's ad may show. shouldShowAd gates on
 * the page config being present and enabled, then on the stored start count being a multiple of
 * the config's ad count.
 */
package com.ixtatec.assistant;

import android.content.Context;
import android.preference.PreferenceManager;

public class AdTriggerManager {
    /**
     * The counter starts from 0 when the key is absent, so the first call stores 1.
     */
    public static void incrementInsertTrigger(Context context) {
        int last = getInsertTriggerCount(context);
        last += 1;
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putInt("INSERT_AD_TRIGGER_COUNT", last).apply();
    }

    /**
     * An ad count of 0 or less always allows showing; otherwise only every adCount-th start does.
     * Example: with adCount 3, start counts 3 and 6 show while 4 and 5 do not. A start count of 0
     * also shows, since 0 % n is 0.
     */
    public static boolean shouldShowForPageCount(Context context, int adCount) {
        boolean isShow = true;
        int pageCount = adCount;
        Logger.verbose("AdTriggerManager", "app start count:"
                + getAppStartCount(context) + "，page count：" + pageCount);
        if (pageCount > 0) {
            Logger.verbose("AdTriggerManager",
                    getAppStartCount(context) + "%" + pageCount + "="
                            + (getAppStartCount(context) % pageCount));
            isShow = getAppStartCount(context) % pageCount == 0;
        }
        return isShow;
    }

    public static boolean shouldShowAd(Context context,
                                       AdPageConfig sharedConfig) {
        // A null or disabled config yields false without reading the counters.
        boolean result = false;
        if (sharedConfig != null) {
            sharedConfig.getPriority();
            boolean enabled = sharedConfig.isEnabled();
            if (enabled) {
                result = shouldShowForPageCount(context, sharedConfig.getAdCount());
            }
        }
        return result;
    }

    public static int getInsertTriggerCount(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("INSERT_AD_TRIGGER_COUNT", 0);
    }

    public static void incrementAppStart(Context context) {
        int last = PreferenceManager.getDefaultSharedPreferences(context).getInt("app_start", 0);
        last += 1;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("app_start", last).apply();
    }

    public static void recordFirstStart(Context context) {
        long current = System.currentTimeMillis();
        long previous = getFirstStartTime(context);
        // Stored only while no first-start time exists, so later calls keep the earliest value.
        if (previous == 0) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("app_first_start", current).apply();
        }
    }

    public static void recordExitTime(Context context) {
        long current = System.currentTimeMillis();
        // Overwritten on every call, so it holds the most recent exit.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("app_exit_time", current).apply();
    }

    private static int getAppStartCount(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("app_start", 0);
    }

    private static long getFirstStartTime(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("app_first_start", 0);
    }
}
