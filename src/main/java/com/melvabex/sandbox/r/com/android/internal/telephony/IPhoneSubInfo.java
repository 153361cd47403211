package com.melvabex.sandbox.r.com.android.internal.telephony;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefConstructor;
import com.melvabex.sandbox.r.RefMethod;
import com.melvabex.sandbox.r.RefObject;
import com.melvabex.sandbox.r.RefStaticMethod;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code com.android.internal.telephony.IPhoneSubInfo}: its members as the engine reaches them by reflection (null where absent). */
public class IPhoneSubInfo {
    public static Class<?> Class = RefClass.load(IPhoneSubInfo.class, "com.android.internal.telephony.IPhoneSubInfo");

    public static class Stub {
        public static Class<?> Class = RefClass.load(IPhoneSubInfo.Stub.class, "com.android.internal.telephony.IPhoneSubInfo$Stub");
        public static RefStaticMethod<com.android.internal.telephony.IPhoneSubInfo> asInterface;
    }
}
