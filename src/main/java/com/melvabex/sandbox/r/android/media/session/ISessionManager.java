package com.melvabex.sandbox.r.android.media.session;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefConstructor;
import com.melvabex.sandbox.r.RefMethod;
import com.melvabex.sandbox.r.RefObject;
import com.melvabex.sandbox.r.RefStaticMethod;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code android.media.session.ISessionManager}: its members as the engine reaches them by reflection (null where absent). */
public class ISessionManager {
    public static Class<?> Class = RefClass.load(ISessionManager.class, "android.media.session.ISessionManager");

    public static class Stub {
        public static Class<?> Class = RefClass.load(ISessionManager.Stub.class, "android.media.session.ISessionManager$Stub");
        public static RefStaticMethod<android.media.session.ISessionManager> asInterface;
    }
}
