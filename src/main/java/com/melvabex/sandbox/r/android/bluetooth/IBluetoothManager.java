package com.melvabex.sandbox.r.android.bluetooth;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefConstructor;
import com.melvabex.sandbox.r.RefMethod;
import com.melvabex.sandbox.r.RefObject;
import com.melvabex.sandbox.r.RefStaticMethod;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code android.bluetooth.IBluetoothManager}: its members as the engine reaches them by reflection (null where absent). */
public class IBluetoothManager {
    public static Class<?> Class = RefClass.load(IBluetoothManager.class, "android.bluetooth.IBluetoothManager");

    public static class Stub {
        public static Class<?> Class = RefClass.load(IBluetoothManager.Stub.class, "android.bluetooth.IBluetoothManager$Stub");
        public static RefStaticMethod<android.bluetooth.IBluetoothManager> asInterface;
    }
}
