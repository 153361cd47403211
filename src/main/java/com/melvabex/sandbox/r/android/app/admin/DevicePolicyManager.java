package com.melvabex.sandbox.r.android.app.admin;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefConstructor;
import com.melvabex.sandbox.r.RefMethod;
import com.melvabex.sandbox.r.RefObject;
import com.melvabex.sandbox.r.RefStaticMethod;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code android.app.admin.DevicePolicyManager}: its members as the engine reaches them by reflection (null where absent). */
public class DevicePolicyManager {
    public static Class<?> Class = RefClass.load(DevicePolicyManager.class, "android.app.admin.DevicePolicyManager");
    public static RefObject<android.app.admin.IDevicePolicyManager> mService;
}
