package com.ixtatec.assistant;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Opens store addresses: the market address of an upgrade, or the store page of a package.
 */
public class UpgradeLauncher {

    /**
     * Opens the store page of the package, in the store app marketPackage where one is given.
     */
    public static void launch(Context context, String packageName, String marketPackage) {
        open(context, "market://details?id=" + packageName, marketPackage);
    }

    /**
     * Opens the address, in the store app marketPackage where one is given, else in any app that
     * takes it. Without such an app nothing opens.
     */
    public static void open(Context context, String url, String marketPackage) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!TextUtils.isEmpty(marketPackage)) {
            intent.setPackage(marketPackage);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.errorFormat("<UpgradeLauncher> no app opens %s", url);
        }
    }
}
