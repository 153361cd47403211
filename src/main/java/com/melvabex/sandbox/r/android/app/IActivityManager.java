package com.melvabex.sandbox.r.android.app;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefConstructor;
import com.melvabex.sandbox.r.RefMethod;
import com.melvabex.sandbox.r.RefObject;
import com.melvabex.sandbox.r.RefStaticMethod;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code android.app.IActivityManager}: its members as the engine reaches them by reflection (null where absent). */
public class IActivityManager {
    public static Class<?> Class = RefClass.load(IActivityManager.class, "android.app.IActivityManager");
    public static RefMethod<Integer> getTaskForActivity;
    public static RefMethod<Object> setRequestedOrientation;

    public static class ContentProviderHolder {
        public static Class<?> Class = RefClass.load(IActivityManager.ContentProviderHolder.class, "android.app.IActivityManager$ContentProviderHolder", "android.app.ContentProviderHolder");
        public static RefObject<android.content.pm.ProviderInfo> info;
        public static RefObject<android.content.IContentProvider> provider;
    }
}
