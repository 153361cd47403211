package com.melvabex.sandbox.r.android.hardware.location;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefConstructor;
import com.melvabex.sandbox.r.RefMethod;
import com.melvabex.sandbox.r.RefObject;
import com.melvabex.sandbox.r.RefStaticMethod;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code android.hardware.location.IContextHubService}: its members as the engine reaches them by reflection (null where absent). */
public class IContextHubService {
    public static Class<?> Class = RefClass.load(IContextHubService.class, "android.hardware.location.IContextHubService");

    public static class Stub {
        public static Class<?> Class = RefClass.load(IContextHubService.Stub.class, "android.hardware.location.IContextHubService$Stub");
        public static RefStaticMethod<android.hardware.location.IContextHubService> asInterface;
    }
}
