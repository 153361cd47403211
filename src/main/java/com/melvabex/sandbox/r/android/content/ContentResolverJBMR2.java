package com.melvabex.sandbox.r.android.content;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefConstructor;
import com.melvabex.sandbox.r.RefMethod;
import com.melvabex.sandbox.r.RefObject;
import com.melvabex.sandbox.r.RefStaticMethod;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code android.content.ContentResolver}: its members as the engine reaches them by reflection (null where absent). */
public class ContentResolverJBMR2 {
    public static Class<?> Class = RefClass.load(ContentResolverJBMR2.class, "android.content.ContentResolver");
    public static RefObject<java.lang.String> mPackageName;
}
