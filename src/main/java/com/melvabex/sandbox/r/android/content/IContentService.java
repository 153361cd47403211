package com.melvabex.sandbox.r.android.content;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefConstructor;
import com.melvabex.sandbox.r.RefMethod;
import com.melvabex.sandbox.r.RefObject;
import com.melvabex.sandbox.r.RefStaticMethod;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code android.content.IContentService}: its members as the engine reaches them by reflection (null where absent). */
public class IContentService {
    public static Class<?> Class = RefClass.load(IContentService.class, "android.content.IContentService");

    public static class Stub {
        public static Class<?> Class = RefClass.load(IContentService.Stub.class, "android.content.IContentService$Stub");
        public static RefStaticMethod<android.content.IContentService> asInterface;
    }
}
