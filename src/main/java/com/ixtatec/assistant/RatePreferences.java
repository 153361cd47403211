/*
 * Keeps the rate-us state in default shared preferences: a flag set once the user agrees to rate,
 * and the time the prompt last appeared. showRateDialog asks whether the user likes the app;
 * agreeing opens a second dialog offering the Play Store listing and sets the flag so the prompt
 * stops. Every display records its time, and shouldShowRateGuide compares that time with
 * rateGuideInterval, so declining only defers the next prompt. Each display and click is logged to
 * AnalyticsTracker.
 */
package com.ixtatec.assistant;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;

public class RatePreferences {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000; the product fits in int before
     * widening to long.
     */
    public static long rateGuideInterval = 24 * 60 * 60 * 1000;

    public static void markRateSelected(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("isSelected", true).apply();
    }

    public static boolean isRateSelected(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isSelected", false);
    }

    public static void saveRateGuideTime(Context context) {
        long curTime = System.currentTimeMillis();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("showRateGuideTime", curTime).apply();
    }

    public static boolean shouldShowRateGuide(Context context) {
        // With no stored time the default 0 makes the difference the full current epoch time, so
        // the first check passes; after a showing at time T, a check at T + 3,600,000 gives
        // 3,600,000, below 86,400,000, so it fails.
        return System.currentTimeMillis() - PreferenceManager.getDefaultSharedPreferences(context).getLong("showRateGuideTime", 0) >= rateGuideInterval;
    }

    public static void showRateDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getResources().getString(R.string.rate_dialog_message));
        builder.setPositiveButton(context.getResources().getString(R.string.rate_dialog_positive),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        RatePreferences.showRateToGooglePlayDialog(context);
                        // Only the positive answer sets the flag, so after a negative answer the
                        // prompt can return once the interval passes.
                        RatePreferences.markRateSelected(context);
                        Map<String, String> args = new HashMap<>();
                        args.put("rateSelectDialog", "rateSelectDialog");
                        args.put("rateSelectDialog", "YES");
                        AnalyticsTracker.logEvent("action_rateus_dialog_click_item", args);
                    }
                });

        builder.setNegativeButton(context.getResources().getString(R.string.rate_dialog_negative),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Map<String, String> args = new HashMap<>();
                        args.put("rateSelectDialog", "rateSelectDialog");
                        args.put("rateSelectDialog", "NO");
                        AnalyticsTracker.logEvent("action_rateus_dialog_click_item", args);
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
        // The time is saved when the dialog is shown, not when it is answered, so closing it
        // without a choice still starts the interval.
        RatePreferences.saveRateGuideTime(context);
    }

    protected static void showRateToGooglePlayDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getResources().getString(R.string.rate_to_gp_message));
        builder.setPositiveButton("YES",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Opens the listing through RateGuideController; the rated flag is already
                        // set by the first dialog whatever the answer here.
                        RateGuideController.openGooglePlayListing(context);
                        Map<String, String> args = new HashMap<>();
                        args.put("rateSelectDialog", "rate_to_gp_dialog");
                        args.put("rateSelectDialog", "YES");
                        AnalyticsTracker.logEvent("action_rateus_dialog_click_item", args);
                    }
                });

        builder.setNegativeButton("NO",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Map<String, String> args = new HashMap<>();
                        args.put("rateSelectDialog", "rate_to_gp_dialog");
                        args.put("rateSelectDialog", "NO");
                        AnalyticsTracker.logEvent("action_rateus_dialog_click_item", args);
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
        // This display event is logged as soon as the second dialog is shown, before any answer.
        Map<String, String> args = new HashMap<String, String>();
        args.put("rateSelectDialog", "rate_to_gp_dialog");
        AnalyticsTracker.logEvent("action_rateus_dialog_show", args);
    }
}
