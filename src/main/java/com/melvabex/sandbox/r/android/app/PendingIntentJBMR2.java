package com.melvabex.sandbox.r.android.app;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefConstructor;
import com.melvabex.sandbox.r.RefMethod;
import com.melvabex.sandbox.r.RefObject;
import com.melvabex.sandbox.r.RefStaticMethod;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code android.app.PendingIntent}: its members as the engine reaches them by reflection (null where absent). */
public class PendingIntentJBMR2 {
    public static Class<?> Class = RefClass.load(PendingIntentJBMR2.class, "android.app.PendingIntent");
    public static RefMethod<android.content.Intent> getIntent;
}
