package com.melvabex.sandbox.r.com.android.internal.os;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefConstructor;
import com.melvabex.sandbox.r.RefMethod;
import com.melvabex.sandbox.r.RefObject;
import com.melvabex.sandbox.r.RefStaticMethod;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code com.android.internal.os.BinderInternal}: its members as the engine reaches them by reflection (null where absent). */
public class BinderInternal {
    public static Class<?> Class = RefClass.load(BinderInternal.class, "com.android.internal.os.BinderInternal");
    public static RefStaticMethod<Object> joinThreadPool;
}
