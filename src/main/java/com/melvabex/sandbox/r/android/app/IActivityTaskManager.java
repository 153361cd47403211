package com.melvabex.sandbox.r.android.app;

import com.melvabex.sandbox.r.RefClass;

/** Mirror of {@code android.app.IActivityTaskManager} (Android 10 on; null where absent). */
public class IActivityTaskManager {
    public static Class<?> Class = RefClass.load(IActivityTaskManager.class, "android.app.IActivityTaskManager");
}
