package com.melvabex.sandbox.r.com.android.internal.appwidget;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefConstructor;
import com.melvabex.sandbox.r.RefMethod;
import com.melvabex.sandbox.r.RefObject;
import com.melvabex.sandbox.r.RefStaticMethod;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code com.android.internal.appwidget.IAppWidgetService}: its members as the engine reaches them by reflection (null where absent). */
public class IAppWidgetService {
    public static Class<?> Class = RefClass.load(IAppWidgetService.class, "com.android.internal.appwidget.IAppWidgetService");

    public static class Stub {
        public static Class<?> Class = RefClass.load(IAppWidgetService.Stub.class, "com.android.internal.appwidget.IAppWidgetService$Stub");
        public static RefStaticMethod<com.android.internal.appwidget.IAppWidgetService> asInterface;
    }
}
