package com.melvabex.sandbox.r.android.content;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefConstructor;
import com.melvabex.sandbox.r.RefMethod;
import com.melvabex.sandbox.r.RefObject;
import com.melvabex.sandbox.r.RefStaticMethod;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code android.content.pm.ParceledListSlice} as of JellyBeanMR2: its members as the engine reaches them by reflection (null where absent). */
public class ParceledListSliceJellyBeanMR2 {
    public static Class<?> Class = RefClass.load(ParceledListSliceJellyBeanMR2.class, "android.content.pm.ParceledListSlice");
    public static RefConstructor<Object> ctor;
}
