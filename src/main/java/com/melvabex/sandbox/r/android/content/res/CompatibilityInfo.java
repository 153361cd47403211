package com.melvabex.sandbox.r.android.content.res;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefConstructor;
import com.melvabex.sandbox.r.RefMethod;
import com.melvabex.sandbox.r.RefObject;
import com.melvabex.sandbox.r.RefStaticMethod;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code android.content.res.CompatibilityInfo}: its members as the engine reaches them by reflection (null where absent). */
public class CompatibilityInfo {
    public static Class<?> Class = RefClass.load(CompatibilityInfo.class, "android.content.res.CompatibilityInfo");
    public static RefConstructor<android.content.res.CompatibilityInfo> ctor;
}
