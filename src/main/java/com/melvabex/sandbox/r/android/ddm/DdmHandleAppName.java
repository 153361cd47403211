package com.melvabex.sandbox.r.android.ddm;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefConstructor;
import com.melvabex.sandbox.r.RefMethod;
import com.melvabex.sandbox.r.RefObject;
import com.melvabex.sandbox.r.RefStaticMethod;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code android.ddm.DdmHandleAppName}: its members as the engine reaches them by reflection (null where absent). */
public class DdmHandleAppName {
    public static Class<?> Class = RefClass.load(DdmHandleAppName.class, "android.ddm.DdmHandleAppName");
    public static RefStaticMethod<Object> setAppName;
}
