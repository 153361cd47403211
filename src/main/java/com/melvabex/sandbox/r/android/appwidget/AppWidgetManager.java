package com.melvabex.sandbox.r.android.appwidget;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefConstructor;
import com.melvabex.sandbox.r.RefMethod;
import com.melvabex.sandbox.r.RefObject;
import com.melvabex.sandbox.r.RefStaticMethod;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code android.appwidget.AppWidgetManager}: its members as the engine reaches them by reflection (null where absent). */
public class AppWidgetManager {
    public static Class<?> Class = RefClass.load(AppWidgetManager.class, "android.appwidget.AppWidgetManager");
    public static RefStaticObject<Object> sService;
}
