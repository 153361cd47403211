package com.melvabex.sandbox.r.com.android.internal.telephony;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefConstructor;
import com.melvabex.sandbox.r.RefMethod;
import com.melvabex.sandbox.r.RefObject;
import com.melvabex.sandbox.r.RefStaticMethod;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code com.android.internal.telephony.ITelephonyRegistry}: its members as the engine reaches them by reflection (null where absent). */
public class ITelephonyRegistry {
    public static Class<?> Class = RefClass.load(ITelephonyRegistry.class, "com.android.internal.telephony.ITelephonyRegistry");

    public static class Stub {
        public static Class<?> Class = RefClass.load(ITelephonyRegistry.Stub.class, "com.android.internal.telephony.ITelephonyRegistry$Stub");
        public static RefStaticMethod<com.android.internal.telephony.ITelephonyRegistry> asInterface;
    }
}
