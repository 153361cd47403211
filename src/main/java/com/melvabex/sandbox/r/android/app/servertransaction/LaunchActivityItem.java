package com.melvabex.sandbox.r.android.app.servertransaction;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefObject;

/** Mirror of {@code android.app.servertransaction.LaunchActivityItem} (Android 9 on): its members as the engine reaches them by reflection (null where absent). */
public class LaunchActivityItem {
    public static Class<?> Class = RefClass.load(LaunchActivityItem.class, "android.app.servertransaction.LaunchActivityItem");
    public static RefObject<android.content.pm.ActivityInfo> mInfo;
    public static RefObject<android.content.Intent> mIntent;
    public static RefObject<android.os.IBinder> mActivityToken;
}
