package com.melvabex.sandbox.r.android.os;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefConstructor;
import com.melvabex.sandbox.r.RefMethod;
import com.melvabex.sandbox.r.RefObject;
import com.melvabex.sandbox.r.RefStaticMethod;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code android.os.Process}: its members as the engine reaches them by reflection (null where absent). */
public class Process {
    public static Class<?> Class = RefClass.load(Process.class, "android.os.Process");
    public static RefStaticMethod<Object> setArgV0;
}
