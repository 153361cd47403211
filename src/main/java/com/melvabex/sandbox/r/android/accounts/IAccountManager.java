package com.melvabex.sandbox.r.android.accounts;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefConstructor;
import com.melvabex.sandbox.r.RefMethod;
import com.melvabex.sandbox.r.RefObject;
import com.melvabex.sandbox.r.RefStaticMethod;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code android.accounts.IAccountManager}: its members as the engine reaches them by reflection (null where absent). */
public class IAccountManager {
    public static Class<?> Class = RefClass.load(IAccountManager.class, "android.accounts.IAccountManager");

    public static class Stub {
        public static Class<?> Class = RefClass.load(IAccountManager.Stub.class, "android.accounts.IAccountManager$Stub");
        public static RefStaticMethod<android.accounts.IAccountManager> asInterface;
    }
}
