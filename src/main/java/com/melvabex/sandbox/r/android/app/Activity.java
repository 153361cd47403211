package com.melvabex.sandbox.r.android.app;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefConstructor;
import com.melvabex.sandbox.r.RefMethod;
import com.melvabex.sandbox.r.RefObject;
import com.melvabex.sandbox.r.RefStaticMethod;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code android.app.Activity}: its members as the engine reaches them by reflection (null where absent). */
public class Activity {
    public static Class<?> Class = RefClass.load(Activity.class, "android.app.Activity");
    public static RefObject<android.content.pm.ActivityInfo> mActivityInfo;
    public static RefObject<Boolean> mFinished;
    public static RefObject<android.app.Activity> mParent;
    public static RefObject<Integer> mResultCode;
    public static RefObject<android.content.Intent> mResultData;
    public static RefObject<android.os.IBinder> mToken;
}
