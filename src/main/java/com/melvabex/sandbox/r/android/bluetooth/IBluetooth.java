package com.melvabex.sandbox.r.android.bluetooth;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefConstructor;
import com.melvabex.sandbox.r.RefMethod;
import com.melvabex.sandbox.r.RefObject;
import com.melvabex.sandbox.r.RefStaticMethod;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code android.bluetooth.IBluetooth}: its members as the engine reaches them by reflection (null where absent). */
public class IBluetooth {
    public static Class<?> Class = RefClass.load(IBluetooth.class, "android.bluetooth.IBluetooth");

    public static class Stub {
        public static Class<?> Class = RefClass.load(IBluetooth.Stub.class, "android.bluetooth.IBluetooth$Stub");
        public static RefStaticMethod<android.bluetooth.IBluetooth> asInterface;
    }
}
