package com.melvabex.sdk.business.share.oversea;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.facebook.FacebookSdk;

/**
 * Shares a link: through Facebook's share dialog (hosted by ShareActivity) where the Facebook app
 * is installed, else through Android's share chooser.
 */
public class OverseaShareHelper {
    public static final String FACEBOOK_PACKAGE = "com.facebook.katana";
    static final String EXTRA_TITLE = "title";
    static final String EXTRA_CONTENT = "content";
    static final String EXTRA_URL = "url";
    static final String EXTRA_THUMB = "thumb";

    public static void share(Context context, String title, String content, String url, String thumb) {
        Intent intent;
        // The Facebook SDK is set up by AnalyticsTracker.init; without it its dialog can't run.
        if (isInstalled(context, FACEBOOK_PACKAGE) && FacebookSdk.isInitialized()) {
            intent = new Intent(context, ShareActivity.class);
            intent.putExtra(EXTRA_TITLE, title);
            intent.putExtra(EXTRA_CONTENT, content);
            intent.putExtra(EXTRA_URL, url);
            intent.putExtra(EXTRA_THUMB, thumb);
        } else {
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            if (!TextUtils.isEmpty(title)) {
                send.putExtra(Intent.EXTRA_SUBJECT, title);
            }
            send.putExtra(Intent.EXTRA_TEXT, content);
            intent = Intent.createChooser(send, title);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
