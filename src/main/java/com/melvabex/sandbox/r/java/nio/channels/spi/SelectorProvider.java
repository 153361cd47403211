package com.melvabex.sandbox.r.java.nio.channels.spi;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefConstructor;
import com.melvabex.sandbox.r.RefMethod;
import com.melvabex.sandbox.r.RefObject;
import com.melvabex.sandbox.r.RefStaticMethod;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code java.nio.channels.spi.SelectorProvider}: its members as the engine reaches them by reflection (null where absent). */
public class SelectorProvider {
    public static Class<?> Class = RefClass.load(SelectorProvider.class, "java.nio.channels.spi.SelectorProvider");
    public static RefStaticObject<Object> provider;
}
