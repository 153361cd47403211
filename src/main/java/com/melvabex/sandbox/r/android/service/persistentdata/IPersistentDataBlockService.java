package com.melvabex.sandbox.r.android.service.persistentdata;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefConstructor;
import com.melvabex.sandbox.r.RefMethod;
import com.melvabex.sandbox.r.RefObject;
import com.melvabex.sandbox.r.RefStaticMethod;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code android.service.persistentdata.IPersistentDataBlockService}: its members as the engine reaches them by reflection (null where absent). */
public class IPersistentDataBlockService {
    public static Class<?> Class = RefClass.load(IPersistentDataBlockService.class, "android.service.persistentdata.IPersistentDataBlockService");

    public static class Stub {
        public static Class<?> Class = RefClass.load(IPersistentDataBlockService.Stub.class, "android.service.persistentdata.IPersistentDataBlockService$Stub");
        public static RefStaticMethod<android.service.persistentdata.IPersistentDataBlockService> asInterface;
    }
}
