/*
 * Keeps a launch counter and the first-launch timestamp in the default SharedPreferences, and
 * compares the whole days elapsed since that timestamp with a given count. If recordFirstStartTime
 * has not stored a time, the stored value reads as 0 and hasElapsedDays measures from the epoch.
 */
package com.ixtatec.assistant;

import android.content.Context;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;

public class AppStartTracker {
    public static long oneDayMillis = 1000*60*60*24;

    public static void incrementStartCount(Context context){
        int startCount = getStartCount(context);
        startCount++;
        // apply writes to disk asynchronously, but the in-memory value changes at once, so a
        // following getStartCount sees the new count.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("app_start_count", startCount).apply();
    }


    public static int getStartCount(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("app_start_count", 0);
    }


    public static void recordFirstStartTime(Context context){
        long time = System.currentTimeMillis();
        long firstStartTime = getFirstStartTime(context);
        // Only the first call stores a time, because later calls see a nonzero value and leave it
        // alone.
        if (firstStartTime == 0){
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("app_first_start_time", time).apply();
        }
    }

    /**
     * 检测app是否已经运行了X天
     */
    public static boolean hasElapsedDays(Context context, int days){
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        long now = System.currentTimeMillis();
        long firstStartTime = getFirstStartTime(context);
        long diff = now - firstStartTime;
        // Integer division keeps whole days only: a difference of 1.9 days (164160000 ms) gives 1,
        // so hasElapsedDays(context, 2) returns false.
        long diffDays = diff/86400000L;
        return  diffDays >= days;
    }

    private static long getFirstStartTime(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("app_first_start_time", 0);
    }
}
