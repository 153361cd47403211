package com.melvabex.sandbox.r.android.content.pm;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefConstructor;
import com.melvabex.sandbox.r.RefMethod;
import com.melvabex.sandbox.r.RefObject;
import com.melvabex.sandbox.r.RefStaticMethod;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code android.content.pm.UserInfo}: its members as the engine reaches them by reflection (null where absent). */
public class UserInfo {
    public static Class<?> Class = RefClass.load(UserInfo.class, "android.content.pm.UserInfo");
    public static RefStaticObject<Integer> FLAG_PRIMARY;
    public static RefConstructor<android.content.pm.UserInfo> ctor;
}
