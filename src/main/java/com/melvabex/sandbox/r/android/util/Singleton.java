package com.melvabex.sandbox.r.android.util;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefConstructor;
import com.melvabex.sandbox.r.RefMethod;
import com.melvabex.sandbox.r.RefObject;
import com.melvabex.sandbox.r.RefStaticMethod;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code android.util.Singleton}: its members as the engine reaches them by reflection (null where absent). */
public class Singleton {
    public static Class<?> Class = RefClass.load(Singleton.class, "android.util.Singleton");
    public static RefObject<Object> mInstance;
}
