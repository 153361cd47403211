package com.melvabex.sandbox.r.android.os.storage;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefConstructor;
import com.melvabex.sandbox.r.RefMethod;
import com.melvabex.sandbox.r.RefObject;
import com.melvabex.sandbox.r.RefStaticMethod;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code android.os.storage.IMountService}: its members as the engine reaches them by reflection (null where absent). */
public class IMountService {
    public static Class<?> Class = RefClass.load(IMountService.class, "android.os.storage.IMountService", "android.os.storage.IStorageManager");

    public static class Stub {
        public static Class<?> Class = RefClass.load(IMountService.Stub.class, "android.os.storage.IMountService$Stub", "android.os.storage.IStorageManager$Stub");
        public static RefStaticMethod<android.os.storage.IStorageManager> asInterface;
    }
}
