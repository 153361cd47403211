package com.melvabex.sandbox.r.com.android.internal.telephony;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefConstructor;
import com.melvabex.sandbox.r.RefMethod;
import com.melvabex.sandbox.r.RefObject;
import com.melvabex.sandbox.r.RefStaticMethod;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code com.android.internal.telephony.PhoneConstantsMtk}: its members as the engine reaches them by reflection (null where absent). */
public class PhoneConstantsMtk {
    public static Class<?> Class = RefClass.load(PhoneConstantsMtk.class, "com.android.internal.telephony.PhoneConstantsMtk");
    public static RefStaticObject<Integer> GEMINI_SIM_NUM;
}
