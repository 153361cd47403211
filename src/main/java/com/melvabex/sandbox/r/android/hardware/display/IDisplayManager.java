package com.melvabex.sandbox.r.android.hardware.display;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefConstructor;
import com.melvabex.sandbox.r.RefMethod;
import com.melvabex.sandbox.r.RefObject;
import com.melvabex.sandbox.r.RefStaticMethod;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code android.hardware.display.IDisplayManager}: its members as the engine reaches them by reflection (null where absent). */
public class IDisplayManager {
    public static Class<?> Class = RefClass.load(IDisplayManager.class, "android.hardware.display.IDisplayManager");
}
