package com.melvabex.sandbox.r.android.app;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code android.app.ActivityManager} from Oreo on, where the activity manager singleton moved from ActivityManagerNative.gDefault (null where absent). */
public class ActivityManagerOreo {
    public static Class<?> Class = RefClass.load(ActivityManagerOreo.class, "android.app.ActivityManager");
    public static RefStaticObject<Object> IActivityManagerSingleton;
}
