/*
 * Static entry points that pass chooser, purchase and account lookup requests unchanged to
 * GoogleAccountManager, which does the work.
 */
package com.ixtatec.assistant;

import android.app.Activity;
import android.content.Context;

public class AccountFacade {
    public static void showAccountChooser(Activity activity, AccountInfoCallback callback) {
        GoogleAccountManager.showAccountChooser(activity, callback);
    }

    public static void startPurchase(Context context, String appKey, String merchandiseId) {
        GoogleAccountManager.startPurchase(context, appKey, merchandiseId);
    }

    /**
     * regionCode is forwarded, but the lookup request is built without it.
     */
    public static void fetchAccountInfo(String account, String regionCode, AccountInfoCallback callback) {
        GoogleAccountManager.fetchAccountInfo(account, regionCode, callback);
    }
}
