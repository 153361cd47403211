package com.melvabex.sandbox.r.android.rms.resource;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefConstructor;
import com.melvabex.sandbox.r.RefMethod;
import com.melvabex.sandbox.r.RefObject;
import com.melvabex.sandbox.r.RefStaticMethod;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code android.rms.resource.ReceiverResourceLP}: its members as the engine reaches them by reflection (null where absent). */
public class ReceiverResourceLP {
    public static Class<?> Class = RefClass.load(ReceiverResourceLP.class, "android.rms.resource.ReceiverResourceLP");
    public static RefObject<Object> mResourceConfig;
}
