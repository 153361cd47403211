package com.melvabex.sandbox.r.android.content;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefConstructor;
import com.melvabex.sandbox.r.RefMethod;
import com.melvabex.sandbox.r.RefObject;
import com.melvabex.sandbox.r.RefStaticMethod;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code android.content.ContentResolver}: its members as the engine reaches them by reflection (null where absent). */
public class ContentResolver {
    public static Class<?> Class = RefClass.load(ContentResolver.class, "android.content.ContentResolver");
    public static RefStaticObject<android.content.IContentService> sContentService;
}
