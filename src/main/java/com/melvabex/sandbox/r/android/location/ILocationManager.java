package com.melvabex.sandbox.r.android.location;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefConstructor;
import com.melvabex.sandbox.r.RefMethod;
import com.melvabex.sandbox.r.RefObject;
import com.melvabex.sandbox.r.RefStaticMethod;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code android.location.ILocationManager}: its members as the engine reaches them by reflection (null where absent). */
public class ILocationManager {
    public static Class<?> Class = RefClass.load(ILocationManager.class, "android.location.ILocationManager");

    public static class Stub {
        public static Class<?> Class = RefClass.load(ILocationManager.Stub.class, "android.location.ILocationManager$Stub");
        public static RefStaticMethod<android.location.ILocationManager> asInterface;
    }
}
