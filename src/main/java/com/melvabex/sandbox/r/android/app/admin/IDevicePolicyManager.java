package com.melvabex.sandbox.r.android.app.admin;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefConstructor;
import com.melvabex.sandbox.r.RefMethod;
import com.melvabex.sandbox.r.RefObject;
import com.melvabex.sandbox.r.RefStaticMethod;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code android.app.admin.IDevicePolicyManager}: its members as the engine reaches them by reflection (null where absent). */
public class IDevicePolicyManager {
    public static Class<?> Class = RefClass.load(IDevicePolicyManager.class, "android.app.admin.IDevicePolicyManager");

    public static class Stub {
        public static Class<?> Class = RefClass.load(IDevicePolicyManager.Stub.class, "android.app.admin.IDevicePolicyManager$Stub");
        public static RefStaticMethod<android.app.admin.IDevicePolicyManager> asInterface;
    }
}
