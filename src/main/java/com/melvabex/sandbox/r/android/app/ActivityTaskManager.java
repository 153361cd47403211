package com.melvabex.sandbox.r.android.app;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefStaticMethod;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code android.app.ActivityTaskManager}, which starts activities from Android 10 on (null where absent). */
public class ActivityTaskManager {
    public static Class<?> Class = RefClass.load(ActivityTaskManager.class, "android.app.ActivityTaskManager");
    public static RefStaticObject<Object> IActivityTaskManagerSingleton;
    public static RefStaticMethod<android.os.IInterface> getService;
}
