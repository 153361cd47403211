package com.melvabex.sandbox.r.android.os;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefConstructor;
import com.melvabex.sandbox.r.RefMethod;
import com.melvabex.sandbox.r.RefObject;
import com.melvabex.sandbox.r.RefStaticMethod;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code android.os.IUserManager}: its members as the engine reaches them by reflection (null where absent). */
public class IUserManager {
    public static Class<?> Class = RefClass.load(IUserManager.class, "android.os.IUserManager");

    public static class Stub {
        public static Class<?> Class = RefClass.load(IUserManager.Stub.class, "android.os.IUserManager$Stub");
        public static RefStaticMethod<android.os.IUserManager> asInterface;
    }
}
