package com.melvabex.sandbox.r.android.os;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefConstructor;
import com.melvabex.sandbox.r.RefMethod;
import com.melvabex.sandbox.r.RefObject;
import com.melvabex.sandbox.r.RefStaticMethod;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code android.os.UserId}: its members as the engine reaches them by reflection (null where absent). */
public class UserId {
    public static Class<?> Class = RefClass.load(UserId.class, "android.os.UserId");
    public static RefStaticMethod<Object> myUserId;
}
