package com.melvabex.sandbox.r.java.lang;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefConstructor;
import com.melvabex.sandbox.r.RefMethod;
import com.melvabex.sandbox.r.RefObject;
import com.melvabex.sandbox.r.RefStaticMethod;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code java.lang.ThreadGroup}: its members as the engine reaches them by reflection (null where absent). */
public class ThreadGroup {
    public static Class<?> Class = RefClass.load(ThreadGroup.class, "java.lang.ThreadGroup");
    public static RefObject<java.util.List> groups;
    public static RefObject<java.lang.ThreadGroup> parent;
}
