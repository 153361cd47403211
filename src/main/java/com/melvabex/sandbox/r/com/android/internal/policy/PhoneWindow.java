package com.melvabex.sandbox.r.com.android.internal.policy;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefConstructor;
import com.melvabex.sandbox.r.RefMethod;
import com.melvabex.sandbox.r.RefObject;
import com.melvabex.sandbox.r.RefStaticMethod;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code com.android.internal.policy.PhoneWindow}: its members as the engine reaches them by reflection (null where absent). */
public class PhoneWindow {
    public static Class<?> Class = RefClass.load(PhoneWindow.class, "com.android.internal.policy.PhoneWindow");

    public static class WindowManagerHolder {
        public static Class<?> Class = RefClass.load(PhoneWindow.WindowManagerHolder.class, "com.android.internal.policy.PhoneWindow$WindowManagerHolder");
        public static RefStaticObject<android.view.IWindowManager> sWindowManager;
    }
}
