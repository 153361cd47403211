/*
 * When the screen turns off, this checks whether this app owns the top task and, if so, leaves the
 * out-screen marker. Screen-on broadcasts are not handled.
 */
package com.melvabex.fusionads.adview.interstitial;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.List;

public class ScreenActionReceiver extends BroadcastReceiver {

    String screenOnAction = Intent.ACTION_SCREEN_ON;
    String screenOffAction = Intent.ACTION_SCREEN_OFF;


    public static String getTopPackageName(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // On Android 5.0 and later, getRunningTasks returns only the caller's own tasks, so a
        // match here means this app's task is listed first.
        List<ActivityManager.RunningTaskInfo> runningTasks = am.getRunningTasks(1);
        if (runningTasks != null && !runningTasks.isEmpty()) {
            ComponentName componentName = runningTasks
                    .get(0).topActivity;
            return componentName.getPackageName();
        } else {
            // Returning null makes the package comparison in onReceive fail, so no marker is
            // created.
            return null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        //广播过滤
        if (TextUtils.equals(screenOffAction, intent.getAction())) {
            //判断栈顶包名
            if (TextUtils.equals(context.getPackageName(), getTopPackageName(context))) {
                //息屏，如果是自己APP，打标记
                AppOutScreenMarker.markAppOutScreen(context);
            }
        }
    }
}
