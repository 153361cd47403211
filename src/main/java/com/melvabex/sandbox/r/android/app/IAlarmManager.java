package com.melvabex.sandbox.r.android.app;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefConstructor;
import com.melvabex.sandbox.r.RefMethod;
import com.melvabex.sandbox.r.RefObject;
import com.melvabex.sandbox.r.RefStaticMethod;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code android.app.IAlarmManager}: its members as the engine reaches them by reflection (null where absent). */
public class IAlarmManager {
    public static Class<?> Class = RefClass.load(IAlarmManager.class, "android.app.IAlarmManager");

    public static class Stub {
        public static Class<?> Class = RefClass.load(IAlarmManager.Stub.class, "android.app.IAlarmManager$Stub");
        public static RefStaticMethod<android.app.IAlarmManager> asInterface;
    }
}
