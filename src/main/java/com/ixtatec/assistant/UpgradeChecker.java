/*
 * Starts an upgrade check for the calling app's own package name.
 */
package com.ixtatec.assistant;

import android.content.Context;

public class UpgradeChecker {
    public static void checkForUpgrade(Context context) {
        UpgradeManager.checkUpgrade(context, context.getPackageName());
    }
}
