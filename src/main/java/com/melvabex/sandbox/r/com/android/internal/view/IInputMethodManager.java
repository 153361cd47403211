package com.melvabex.sandbox.r.com.android.internal.view;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefConstructor;
import com.melvabex.sandbox.r.RefMethod;
import com.melvabex.sandbox.r.RefObject;
import com.melvabex.sandbox.r.RefStaticMethod;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code com.android.internal.view.IInputMethodManager}: its members as the engine reaches them by reflection (null where absent). */
public class IInputMethodManager {
    public static Class<?> Class = RefClass.load(IInputMethodManager.class, "com.android.internal.view.IInputMethodManager");
}
