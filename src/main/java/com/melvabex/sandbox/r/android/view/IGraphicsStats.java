package com.melvabex.sandbox.r.android.view;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefConstructor;
import com.melvabex.sandbox.r.RefMethod;
import com.melvabex.sandbox.r.RefObject;
import com.melvabex.sandbox.r.RefStaticMethod;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code android.view.IGraphicsStats}: its members as the engine reaches them by reflection (null where absent). */
public class IGraphicsStats {
    public static Class<?> Class = RefClass.load(IGraphicsStats.class, "android.view.IGraphicsStats");

    public static class Stub {
        public static Class<?> Class = RefClass.load(IGraphicsStats.Stub.class, "android.view.IGraphicsStats$Stub");
        public static RefStaticMethod<android.view.IGraphicsStats> asInterface;
    }
}
