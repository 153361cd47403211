package com.melvabex.sandbox.r.android.app;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefConstructor;
import com.melvabex.sandbox.r.RefMethod;
import com.melvabex.sandbox.r.RefObject;
import com.melvabex.sandbox.r.RefStaticMethod;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code android.app.ISearchManager}: its members as the engine reaches them by reflection (null where absent). */
public class ISearchManager {
    public static Class<?> Class = RefClass.load(ISearchManager.class, "android.app.ISearchManager");

    public static class Stub {
        public static Class<?> Class = RefClass.load(ISearchManager.Stub.class, "android.app.ISearchManager$Stub");
        public static RefStaticMethod<android.app.ISearchManager> asInterface;
    }
}
