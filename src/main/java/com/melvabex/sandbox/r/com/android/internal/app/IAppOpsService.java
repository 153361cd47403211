package com.melvabex.sandbox.r.com.android.internal.app;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefConstructor;
import com.melvabex.sandbox.r.RefMethod;
import com.melvabex.sandbox.r.RefObject;
import com.melvabex.sandbox.r.RefStaticMethod;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code com.android.internal.app.IAppOpsService}: its members as the engine reaches them by reflection (null where absent). */
public class IAppOpsService {
    public static Class<?> Class = RefClass.load(IAppOpsService.class, "com.android.internal.app.IAppOpsService");

    public static class Stub {
        public static Class<?> Class = RefClass.load(IAppOpsService.Stub.class, "com.android.internal.app.IAppOpsService$Stub");
        public static RefStaticMethod<com.android.internal.app.IAppOpsService> asInterface;
    }
}
