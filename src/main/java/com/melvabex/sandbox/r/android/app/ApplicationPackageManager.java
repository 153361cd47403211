package com.melvabex.sandbox.r.android.app;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefConstructor;
import com.melvabex.sandbox.r.RefMethod;
import com.melvabex.sandbox.r.RefObject;
import com.melvabex.sandbox.r.RefStaticMethod;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code android.app.ApplicationPackageManager}: its members as the engine reaches them by reflection (null where absent). */
public class ApplicationPackageManager {
    public static Class<?> Class = RefClass.load(ApplicationPackageManager.class, "android.app.ApplicationPackageManager");
    public static RefObject<Object> mContext;
    public static RefObject<android.content.pm.IPackageManager> mPM;
}
