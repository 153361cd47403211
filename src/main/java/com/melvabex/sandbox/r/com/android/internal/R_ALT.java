package com.melvabex.sandbox.r.com.android.internal;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefConstructor;
import com.melvabex.sandbox.r.RefMethod;
import com.melvabex.sandbox.r.RefObject;
import com.melvabex.sandbox.r.RefStaticMethod;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code com.android.internal.R}: its members as the engine reaches them by reflection (null where absent). */
public class R_ALT {
    public static Class<?> Class = RefClass.load(R_ALT.class, "com.android.internal.R");

    public static class styleable {
        public static Class<?> Class = RefClass.load(R_ALT.styleable.class, "com.android.internal.R$styleable");
        public static RefStaticObject<int[]> Window;
        public static RefStaticObject<Integer> Window_windowIsFloating;
        public static RefStaticObject<Integer> Window_windowIsTranslucent;
        public static RefStaticObject<Integer> Window_windowShowWallpaper;
    }
}
