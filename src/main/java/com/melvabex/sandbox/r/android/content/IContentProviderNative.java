package com.melvabex.sandbox.r.android.content;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefConstructor;
import com.melvabex.sandbox.r.RefMethod;
import com.melvabex.sandbox.r.RefObject;
import com.melvabex.sandbox.r.RefStaticMethod;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code android.content.IContentProviderNative}: its members as the engine reaches them by reflection (null where absent). */
public class IContentProviderNative {
    public static Class<?> Class = RefClass.load(IContentProviderNative.class, "android.content.IContentProviderNative");
    public static RefMethod<Object> asInterface;
}
