package com.melvabex.sandbox.r.com.android.internal.content;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefConstructor;
import com.melvabex.sandbox.r.RefMethod;
import com.melvabex.sandbox.r.RefObject;
import com.melvabex.sandbox.r.RefStaticMethod;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code com.android.internal.content.ReferrerIntent}: its members as the engine reaches them by reflection (null where absent). */
public class ReferrerIntent {
    public static Class<?> Class = RefClass.load(ReferrerIntent.class, "com.android.internal.content.ReferrerIntent");
    public static RefConstructor<com.android.internal.content.ReferrerIntent> ctor;
}
