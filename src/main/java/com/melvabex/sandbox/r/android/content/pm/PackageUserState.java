package com.melvabex.sandbox.r.android.content.pm;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefConstructor;
import com.melvabex.sandbox.r.RefMethod;
import com.melvabex.sandbox.r.RefObject;
import com.melvabex.sandbox.r.RefStaticMethod;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code android.content.pm.PackageUserState}: its members as the engine reaches them by reflection (null where absent). */
public class PackageUserState {
    public static Class<?> Class = RefClass.load(PackageUserState.class, "android.content.pm.PackageUserState", "android.content.pm.pkg.FrameworkPackageUserStateDefault");
    public static RefConstructor<Object> ctor;
}
