package com.melvabex.sandbox.r.android.app;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefConstructor;
import com.melvabex.sandbox.r.RefMethod;

/** Mirror of {@code android.app.PendingIntent}: its members as the engine reaches them by reflection (null where absent). */
public class PendingIntent {
    public static Class<?> Class = RefClass.load(PendingIntent.class, "android.app.PendingIntent");
    public static RefConstructor<android.app.PendingIntent> ctor;
    public static RefMethod<android.os.IInterface> getTarget;
}
