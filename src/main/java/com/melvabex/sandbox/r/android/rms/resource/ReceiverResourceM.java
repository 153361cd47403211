package com.melvabex.sandbox.r.android.rms.resource;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefConstructor;
import com.melvabex.sandbox.r.RefMethod;
import com.melvabex.sandbox.r.RefObject;
import com.melvabex.sandbox.r.RefStaticMethod;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code android.rms.resource.ReceiverResourceM}: its members as the engine reaches them by reflection (null where absent). */
public class ReceiverResourceM {
    public static Class<?> Class = RefClass.load(ReceiverResourceM.class, "android.rms.resource.ReceiverResourceM");
    public static RefObject<Object> mWhiteList;
}
