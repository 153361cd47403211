package com.melvabex.sandbox.r.dalvik.system;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefConstructor;
import com.melvabex.sandbox.r.RefMethod;
import com.melvabex.sandbox.r.RefObject;
import com.melvabex.sandbox.r.RefStaticMethod;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code dalvik.system.VMRuntime}: its members as the engine reaches them by reflection (null where absent). */
public class VMRuntime {
    public static Class<?> Class = RefClass.load(VMRuntime.class, "dalvik.system.VMRuntime");
    public static RefStaticMethod<dalvik.system.VMRuntime> getRuntime;
    public static RefMethod<Object> setTargetSdkVersion;
}
