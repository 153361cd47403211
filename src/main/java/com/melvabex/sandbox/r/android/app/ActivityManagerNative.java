package com.melvabex.sandbox.r.android.app;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefConstructor;
import com.melvabex.sandbox.r.RefMethod;
import com.melvabex.sandbox.r.RefObject;
import com.melvabex.sandbox.r.RefStaticMethod;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code android.app.ActivityManagerNative}: its members as the engine reaches them by reflection (null where absent). */
public class ActivityManagerNative {
    public static Class<?> Class = RefClass.load(ActivityManagerNative.class, "android.app.ActivityManagerNative");
    public static RefStaticObject<Object> gDefault;
    public static RefStaticMethod<android.app.IActivityManager> getDefault;
}
