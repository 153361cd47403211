package com.melvabex.sandbox.r.android.app;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefConstructor;
import com.melvabex.sandbox.r.RefMethod;
import com.melvabex.sandbox.r.RefObject;
import com.melvabex.sandbox.r.RefStaticMethod;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code android.app.IActivityManager}: its members as the engine reaches them by reflection (null where absent). */
public class IActivityManagerL {
    public static Class<?> Class = RefClass.load(IActivityManagerL.class, "android.app.IActivityManager");
    public static RefMethod<Boolean> finishActivity;
}
