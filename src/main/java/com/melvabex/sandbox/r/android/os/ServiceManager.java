package com.melvabex.sandbox.r.android.os;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefConstructor;
import com.melvabex.sandbox.r.RefMethod;
import com.melvabex.sandbox.r.RefObject;
import com.melvabex.sandbox.r.RefStaticMethod;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code android.os.ServiceManager}: its members as the engine reaches them by reflection (null where absent). */
public class ServiceManager {
    public static Class<?> Class = RefClass.load(ServiceManager.class, "android.os.ServiceManager");
    public static RefStaticMethod<android.os.IBinder> checkService;
    public static RefStaticObject<java.util.Map> sCache;
}
