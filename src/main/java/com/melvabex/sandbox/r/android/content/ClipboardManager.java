package com.melvabex.sandbox.r.android.content;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefConstructor;
import com.melvabex.sandbox.r.RefMethod;
import com.melvabex.sandbox.r.RefObject;
import com.melvabex.sandbox.r.RefStaticMethod;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code android.content.ClipboardManager}: its members as the engine reaches them by reflection (null where absent). */
public class ClipboardManager {
    public static Class<?> Class = RefClass.load(ClipboardManager.class, "android.content.ClipboardManager");
    public static RefStaticMethod<Object> getService;
    public static RefStaticObject<android.os.IInterface> sService;
    public static RefObject<android.os.IInterface> mService;
}
