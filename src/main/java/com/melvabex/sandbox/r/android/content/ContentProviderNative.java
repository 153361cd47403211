package com.melvabex.sandbox.r.android.content;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefConstructor;
import com.melvabex.sandbox.r.RefMethod;
import com.melvabex.sandbox.r.RefObject;
import com.melvabex.sandbox.r.RefStaticMethod;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code android.content.ContentProviderNative}: its members as the engine reaches them by reflection (null where absent). */
public class ContentProviderNative {
    public static Class<?> Class = RefClass.load(ContentProviderNative.class, "android.content.ContentProviderNative");
    public static RefStaticMethod<android.content.IContentProvider> asInterface;
}
