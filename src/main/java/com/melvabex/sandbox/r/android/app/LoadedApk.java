package com.melvabex.sandbox.r.android.app;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefConstructor;
import com.melvabex.sandbox.r.RefMethod;
import com.melvabex.sandbox.r.RefObject;
import com.melvabex.sandbox.r.RefStaticMethod;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code android.app.LoadedApk}: its members as the engine reaches them by reflection (null where absent). */
public class LoadedApk {
    public static Class<?> Class = RefClass.load(LoadedApk.class, "android.app.LoadedApk");
    public static RefMethod<java.lang.ClassLoader> getClassLoader;
    public static RefObject<java.lang.String> mAppDir;
    public static RefObject<android.content.pm.ApplicationInfo> mApplicationInfo;
    public static RefObject<java.lang.ClassLoader> mClassLoader;
    public static RefObject<android.util.ArrayMap> mReceivers;
    public static RefObject<java.lang.String> mResDir;
    public static RefMethod<android.app.Application> makeApplication;

    public static class ReceiverDispatcher {
        public static Class<?> Class = RefClass.load(LoadedApk.ReceiverDispatcher.class, "android.app.LoadedApk$ReceiverDispatcher");
        public static RefMethod<android.content.IIntentReceiver> getIIntentReceiver;
        public static RefObject<android.content.BroadcastReceiver> mReceiver;
    }
}
