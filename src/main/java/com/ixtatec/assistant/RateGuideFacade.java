/*
 * Forwards both calls unchanged to RateGuideController, giving callers the rate prompt check and
 * the Play Store listing launch.
 */
package com.ixtatec.assistant;

import android.content.Context;

public class RateGuideFacade {
    public static void showRateGuideIfNeeded(Context context) {
        com.ixtatec.assistant.RateGuideController.showRateDialogIfNeeded(context);
    }

    public static void openGooglePlayListing(Context context) {
        com.ixtatec.assistant.RateGuideController.openGooglePlayListing(context);
    }
}
