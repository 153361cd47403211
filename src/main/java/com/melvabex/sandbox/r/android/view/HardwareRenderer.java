package com.melvabex.sandbox.r.android.view;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefConstructor;
import com.melvabex.sandbox.r.RefMethod;
import com.melvabex.sandbox.r.RefObject;
import com.melvabex.sandbox.r.RefStaticMethod;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code android.view.HardwareRenderer}: its members as the engine reaches them by reflection (null where absent). */
public class HardwareRenderer {
    public static Class<?> Class = RefClass.load(HardwareRenderer.class, "android.view.HardwareRenderer");
    public static RefMethod<Object> setupDiskCache;
}
