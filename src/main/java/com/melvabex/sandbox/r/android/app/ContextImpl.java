package com.melvabex.sandbox.r.android.app;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefConstructor;
import com.melvabex.sandbox.r.RefMethod;
import com.melvabex.sandbox.r.RefObject;
import com.melvabex.sandbox.r.RefStaticMethod;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code android.app.ContextImpl}: its members as the engine reaches them by reflection (null where absent). */
public class ContextImpl {
    public static Class<?> Class = RefClass.load(ContextImpl.class, "android.app.ContextImpl");
    public static RefStaticMethod<android.content.Context> getImpl;
    public static RefMethod<android.content.Context> getReceiverRestrictedContext;
    public static RefObject<java.lang.String> mBasePackageName;
    public static RefObject<android.app.LoadedApk> mPackageInfo;
    public static RefObject<Object> mSync;
    public static RefMethod<Object> setOuterContext;
}
