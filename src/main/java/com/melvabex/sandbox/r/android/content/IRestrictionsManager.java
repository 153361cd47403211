package com.melvabex.sandbox.r.android.content;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefConstructor;
import com.melvabex.sandbox.r.RefMethod;
import com.melvabex.sandbox.r.RefObject;
import com.melvabex.sandbox.r.RefStaticMethod;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code android.content.IRestrictionsManager}: its members as the engine reaches them by reflection (null where absent). */
public class IRestrictionsManager {
    public static Class<?> Class = RefClass.load(IRestrictionsManager.class, "android.content.IRestrictionsManager");

    public static class Stub {
        public static Class<?> Class = RefClass.load(IRestrictionsManager.Stub.class, "android.content.IRestrictionsManager$Stub");
        public static RefStaticMethod<android.content.IRestrictionsManager> asInterface;
    }
}
