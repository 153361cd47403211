package com.melvabex.sandbox.r.java.nio.channels.spi;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefConstructor;
import com.melvabex.sandbox.r.RefMethod;
import com.melvabex.sandbox.r.RefObject;
import com.melvabex.sandbox.r.RefStaticMethod;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code java.nio.channels.spi.AbstractSelector}: its members as the engine reaches them by reflection (null where absent). */
public class AbstractSelector {
    public static Class<?> Class = RefClass.load(AbstractSelector.class, "java.nio.channels.spi.AbstractSelector");
    public static RefMethod<java.nio.channels.SelectionKey> register;
}
