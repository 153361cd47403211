package com.melvabex.sandbox.r.android.renderscript;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefConstructor;
import com.melvabex.sandbox.r.RefMethod;
import com.melvabex.sandbox.r.RefObject;
import com.melvabex.sandbox.r.RefStaticMethod;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code android.renderscript.RenderScriptCacheDir}: its members as the engine reaches them by reflection (null where absent). */
public class RenderScriptCacheDir {
    public static Class<?> Class = RefClass.load(RenderScriptCacheDir.class, "android.renderscript.RenderScriptCacheDir");
    public static RefStaticMethod<Object> setupDiskCache;
}
