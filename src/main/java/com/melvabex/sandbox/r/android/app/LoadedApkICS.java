package com.melvabex.sandbox.r.android.app;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefConstructor;
import com.melvabex.sandbox.r.RefMethod;
import com.melvabex.sandbox.r.RefObject;
import com.melvabex.sandbox.r.RefStaticMethod;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code android.app.LoadedApk}: its members as the engine reaches them by reflection (null where absent). */
public class LoadedApkICS {
    public static Class<?> Class = RefClass.load(LoadedApkICS.class, "android.app.LoadedApk");
    public static RefObject<Object> mCompatibilityInfo;
}
