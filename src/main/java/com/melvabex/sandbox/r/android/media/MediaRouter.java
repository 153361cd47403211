package com.melvabex.sandbox.r.android.media;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefConstructor;
import com.melvabex.sandbox.r.RefMethod;
import com.melvabex.sandbox.r.RefObject;
import com.melvabex.sandbox.r.RefStaticMethod;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code android.media.MediaRouter}: its members as the engine reaches them by reflection (null where absent). */
public class MediaRouter {
    public static Class<?> Class = RefClass.load(MediaRouter.class, "android.media.MediaRouter");
    public static RefStaticObject<Object> sStatic;

    public static class StaticLollipop {
        public static Class<?> Class = RefClass.load(MediaRouter.StaticLollipop.class, "android.media.MediaRouter$Static");
        public static RefObject<android.media.IMediaRouterService> mMediaRouterService;
    }
}
