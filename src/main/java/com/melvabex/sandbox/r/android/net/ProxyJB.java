package com.melvabex.sandbox.r.android.net;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefConstructor;
import com.melvabex.sandbox.r.RefMethod;
import com.melvabex.sandbox.r.RefObject;
import com.melvabex.sandbox.r.RefStaticMethod;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code android.net.Proxy}: its members as the engine reaches them by reflection (null where absent). */
public class ProxyJB {
    public static Class<?> Class = RefClass.load(ProxyJB.class, "android.net.Proxy");
    public static RefStaticMethod<Object> setHttpProxySystemProperty;
}
