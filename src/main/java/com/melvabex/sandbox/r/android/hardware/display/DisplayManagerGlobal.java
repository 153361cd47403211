package com.melvabex.sandbox.r.android.hardware.display;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefConstructor;
import com.melvabex.sandbox.r.RefMethod;
import com.melvabex.sandbox.r.RefObject;
import com.melvabex.sandbox.r.RefStaticMethod;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code android.hardware.display.DisplayManagerGlobal}: its members as the engine reaches them by reflection (null where absent). */
public class DisplayManagerGlobal {
    public static Class<?> Class = RefClass.load(DisplayManagerGlobal.class, "android.hardware.display.DisplayManagerGlobal");
    public static RefStaticMethod<android.hardware.display.DisplayManagerGlobal> getInstance;
    public static RefObject<android.hardware.display.IDisplayManager> mDm;
}
