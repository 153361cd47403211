package com.melvabex.sandbox.r.android.content.pm;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefConstructor;
import com.melvabex.sandbox.r.RefMethod;
import com.melvabex.sandbox.r.RefObject;
import com.melvabex.sandbox.r.RefStaticMethod;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code android.content.pm.IPackageManager}: its members as the engine reaches them by reflection (null where absent). */
public class IPackageManager {
    public static Class<?> Class = RefClass.load(IPackageManager.class, "android.content.pm.IPackageManager");
}
