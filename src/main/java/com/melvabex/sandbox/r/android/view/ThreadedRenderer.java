package com.melvabex.sandbox.r.android.view;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefConstructor;
import com.melvabex.sandbox.r.RefMethod;
import com.melvabex.sandbox.r.RefObject;
import com.melvabex.sandbox.r.RefStaticMethod;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code android.view.ThreadedRenderer}: its members as the engine reaches them by reflection (null where absent). */
public class ThreadedRenderer {
    public static Class<?> Class = RefClass.load(ThreadedRenderer.class, "android.view.ThreadedRenderer");
    public static RefStaticMethod<Object> setupDiskCache;
}
