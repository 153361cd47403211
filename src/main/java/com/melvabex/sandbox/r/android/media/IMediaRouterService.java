package com.melvabex.sandbox.r.android.media;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefConstructor;
import com.melvabex.sandbox.r.RefMethod;
import com.melvabex.sandbox.r.RefObject;
import com.melvabex.sandbox.r.RefStaticMethod;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code android.media.IMediaRouterService}: its members as the engine reaches them by reflection (null where absent). */
public class IMediaRouterService {
    public static Class<?> Class = RefClass.load(IMediaRouterService.class, "android.media.IMediaRouterService");
}
