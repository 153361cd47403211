/*
 * Shows the rate-us prompt when the user has not yet agreed to rate and the interval since its
 * last showing has passed, logging the display. It also opens the app's own Play Store listing
 * through a chooser.
 */
package com.ixtatec.assistant;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class RateGuideController {

    public static void showRateDialogIfNeeded(Context context) {
        if (!RatePreferences.isRateSelected(context)) {
            if (RatePreferences.shouldShowRateGuide(context)) {
                RatePreferences.showRateDialog(context);
                Map<String, String> args = new HashMap<>();
                args.put("rateSelectDialog", "rateSelectDialog");
                AnalyticsTracker.logEvent("action_rateus_dialog_show", args);
            }
        }
    }

    public static void openGooglePlayListing(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
            // Pinning the Play Store package limits the chooser to that app; if no activity
            // handles it, the exception is dropped and nothing opens.
            intent.setPackage("com.android.vending");
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.market_chooser_title)));
        } catch (ActivityNotFoundException ignored) {
        }
    }
}
