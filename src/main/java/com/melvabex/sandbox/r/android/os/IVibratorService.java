package com.melvabex.sandbox.r.android.os;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefConstructor;
import com.melvabex.sandbox.r.RefMethod;
import com.melvabex.sandbox.r.RefObject;
import com.melvabex.sandbox.r.RefStaticMethod;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code android.os.IVibratorService}: its members as the engine reaches them by reflection (null where absent). */
public class IVibratorService {
    public static Class<?> Class = RefClass.load(IVibratorService.class, "android.os.IVibratorService");

    public static class Stub {
        public static Class<?> Class = RefClass.load(IVibratorService.Stub.class, "android.os.IVibratorService$Stub");
        public static RefStaticMethod<android.os.IInterface> asInterface;
    }
}
