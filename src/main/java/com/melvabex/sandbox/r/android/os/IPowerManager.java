package com.melvabex.sandbox.r.android.os;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefConstructor;
import com.melvabex.sandbox.r.RefMethod;
import com.melvabex.sandbox.r.RefObject;
import com.melvabex.sandbox.r.RefStaticMethod;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code android.os.IPowerManager}: its members as the engine reaches them by reflection (null where absent). */
public class IPowerManager {
    public static Class<?> Class = RefClass.load(IPowerManager.class, "android.os.IPowerManager");

    public static class Stub {
        public static Class<?> Class = RefClass.load(IPowerManager.Stub.class, "android.os.IPowerManager$Stub");
        public static RefStaticMethod<android.os.IPowerManager> asInterface;
    }
}
