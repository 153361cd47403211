package com.melvabex.sandbox.r.android.view.inputmethod;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefConstructor;
import com.melvabex.sandbox.r.RefMethod;
import com.melvabex.sandbox.r.RefObject;
import com.melvabex.sandbox.r.RefStaticMethod;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code android.view.inputmethod.InputMethodManager}: its members as the engine reaches them by reflection (null where absent). */
public class InputMethodManager {
    public static Class<?> Class = RefClass.load(InputMethodManager.class, "android.view.inputmethod.InputMethodManager");
    public static RefObject<com.android.internal.view.IInputMethodManager> mService;
}
