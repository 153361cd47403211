package com.melvabex.sandbox.r.android.net.wifi;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefConstructor;
import com.melvabex.sandbox.r.RefMethod;
import com.melvabex.sandbox.r.RefObject;
import com.melvabex.sandbox.r.RefStaticMethod;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code android.net.wifi.IWifiManager}: its members as the engine reaches them by reflection (null where absent). */
public class IWifiManager {
    public static Class<?> Class = RefClass.load(IWifiManager.class, "android.net.wifi.IWifiManager");

    public static class Stub {
        public static Class<?> Class = RefClass.load(IWifiManager.Stub.class, "android.net.wifi.IWifiManager$Stub");
        public static RefStaticMethod<android.net.wifi.IWifiManager> asInterface;
    }
}
