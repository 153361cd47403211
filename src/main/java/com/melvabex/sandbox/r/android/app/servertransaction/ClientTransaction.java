package com.melvabex.sandbox.r.android.app.servertransaction;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefMethod;
import com.melvabex.sandbox.r.RefObject;

/** Mirror of {@code android.app.servertransaction.ClientTransaction} (Android 9 on): its members as the engine reaches them by reflection (null where absent). */
public class ClientTransaction {
    public static Class<?> Class = RefClass.load(ClientTransaction.class, "android.app.servertransaction.ClientTransaction");
    public static RefMethod<java.util.List<?>> getCallbacks;
    public static RefObject<android.os.IBinder> mActivityToken;
}
