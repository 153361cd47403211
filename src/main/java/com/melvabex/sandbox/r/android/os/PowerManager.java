package com.melvabex.sandbox.r.android.os;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefConstructor;
import com.melvabex.sandbox.r.RefMethod;
import com.melvabex.sandbox.r.RefObject;
import com.melvabex.sandbox.r.RefStaticMethod;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code android.os.PowerManager}: its members as the engine reaches them by reflection (null where absent). */
public class PowerManager {
    public static Class<?> Class = RefClass.load(PowerManager.class, "android.os.PowerManager");
    public static RefObject<android.os.IPowerManager> mService;
}
