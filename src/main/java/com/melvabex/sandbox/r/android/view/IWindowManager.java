package com.melvabex.sandbox.r.android.view;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefConstructor;
import com.melvabex.sandbox.r.RefMethod;
import com.melvabex.sandbox.r.RefObject;
import com.melvabex.sandbox.r.RefStaticMethod;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code android.view.IWindowManager}: its members as the engine reaches them by reflection (null where absent). */
public class IWindowManager {
    public static Class<?> Class = RefClass.load(IWindowManager.class, "android.view.IWindowManager");

    public static class Stub {
        public static Class<?> Class = RefClass.load(IWindowManager.Stub.class, "android.view.IWindowManager$Stub");
        public static RefStaticMethod<android.view.IWindowManager> asInterface;
    }
}
