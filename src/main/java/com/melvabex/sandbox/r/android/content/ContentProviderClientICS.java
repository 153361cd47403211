package com.melvabex.sandbox.r.android.content;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefConstructor;
import com.melvabex.sandbox.r.RefMethod;
import com.melvabex.sandbox.r.RefObject;
import com.melvabex.sandbox.r.RefStaticMethod;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code android.content.ContentProviderClient}: its members as the engine reaches them by reflection (null where absent). */
public class ContentProviderClientICS {
    public static Class<?> Class = RefClass.load(ContentProviderClientICS.class, "android.content.ContentProviderClient");
    public static RefConstructor<android.content.ContentProviderClient> ctor;
}
