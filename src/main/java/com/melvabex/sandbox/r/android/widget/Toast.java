package com.melvabex.sandbox.r.android.widget;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefConstructor;
import com.melvabex.sandbox.r.RefMethod;
import com.melvabex.sandbox.r.RefObject;
import com.melvabex.sandbox.r.RefStaticMethod;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code android.widget.Toast}: its members as the engine reaches them by reflection (null where absent). */
public class Toast {
    public static Class<?> Class = RefClass.load(Toast.class, "android.widget.Toast");
    public static RefStaticObject<android.app.INotificationManager> sService;
}
