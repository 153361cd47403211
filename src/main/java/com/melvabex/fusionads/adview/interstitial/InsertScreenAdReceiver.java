/*
 * Counts insert-screen ad triggers when a matching broadcast arrives, then logs which event caused
 * it.
 */
package com.melvabex.fusionads.adview.interstitial;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.ixtatec.assistant.AdTriggerManager;
import com.ixtatec.assistant.Logger;

public class InsertScreenAdReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (TextUtils.equals(intent.getAction(), "action_notify_insert_screen_ad")) {
            // The count rises before the tag is read, so a missing tag or one outside 0 to 2 is
            // counted but not logged.
            AdTriggerManager.incrementInsertTrigger(context);

            switch (intent.getIntExtra("task_tag", -1)) {
                case 0:
                    // Tag 0 means the app came from the background to the foreground.
                    Logger.info("InsertScreenAdReceiver","后台进入前台—————触发");
                    break;

                case 1:
                    // Tag 1 means the user left a game.
                    Logger.info("InsertScreenAdReceiver","退出————游戏触发");
                    break;

                case 2:
                    // Tag 2 means the device woke from screen off.
                    Logger.info("InsertScreenAdReceiver","息屏————唤醒触发");
                    break;
            }
        }
    }
}
