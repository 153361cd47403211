package com.melvabex.sandbox.r.android.app;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefConstructor;
import com.melvabex.sandbox.r.RefMethod;
import com.melvabex.sandbox.r.RefObject;
import com.melvabex.sandbox.r.RefStaticMethod;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code android.app.ActivityThread}: its members as the engine reaches them by reflection (null where absent). */
public class ActivityThread {
    public static Class<?> Class = RefClass.load(ActivityThread.class, "android.app.ActivityThread");
    public static RefStaticMethod<android.app.ActivityThread> currentActivityThread;
    public static RefMethod<android.os.Handler> getHandler;
    public static RefObject<Object> mBoundApplication;
    public static RefObject<android.os.Handler> mH;
    public static RefObject<android.app.Application> mInitialApplication;
    public static RefObject<android.app.Instrumentation> mInstrumentation;
    public static RefObject<android.util.ArrayMap> mPackages;
    public static RefObject<android.util.ArrayMap> mProviderMap;
    public static RefStaticObject<android.content.pm.IPackageManager> sPackageManager;
    public static RefMethod<Object> sendActivityResult;


    /**
     * Installs a content provider into the given ActivityThread the way an app's own providers are
     * installed at its start: ActivityThread.installProvider with no holder, so the provider is
     * created from the context's class loader.
     */
    public static void invokeInstallProvider(Object activityThread, android.content.Context context,
            android.content.pm.ProviderInfo info) {
        for (java.lang.reflect.Method method : Class.getDeclaredMethods()) {
            if (method.getName().equals("installProvider") && method.getParameterTypes().length == 6) {
                try {
                    method.setAccessible(true);
                    method.invoke(activityThread, context, null, info, false, true, true);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                return;
            }
        }
    }
    public static class ActivityClientRecord {
        public static Class<?> Class = RefClass.load(ActivityThread.ActivityClientRecord.class, "android.app.ActivityThread$ActivityClientRecord");
        public static RefObject<android.content.pm.ActivityInfo> activityInfo;
        public static RefObject<android.content.Intent> intent;
        public static RefObject<android.os.IBinder> token;
    }

    public static class AppBindData {
        public static Class<?> Class = RefClass.load(ActivityThread.AppBindData.class, "android.app.ActivityThread$AppBindData");
        public static RefObject<android.content.pm.ApplicationInfo> appInfo;
        public static RefObject<android.app.LoadedApk> info;
        public static RefObject<java.lang.String> processName;
    }

    public static class H {
        public static Class<?> Class = RefClass.load(ActivityThread.H.class, "android.app.ActivityThread$H");
        public static RefStaticObject<Integer> EXECUTE_TRANSACTION;
        public static RefStaticObject<Integer> LAUNCH_ACTIVITY;
    }

    public static class ProviderClientRecord {
        public static Class<?> Class = RefClass.load(ActivityThread.ProviderClientRecord.class, "android.app.ActivityThread$ProviderClientRecord");
        public static RefObject<String> mName;
        public static RefObject<android.content.IContentProvider> mProvider;
    }

    public static class ProviderClientRecordJB {
        public static Class<?> Class = RefClass.load(ActivityThread.ProviderClientRecordJB.class, "android.app.ActivityThread$ProviderClientRecord");
        public static RefObject<android.app.ContentProviderHolder> mHolder;
        public static RefObject<android.content.IContentProvider> mProvider;
    }
}
