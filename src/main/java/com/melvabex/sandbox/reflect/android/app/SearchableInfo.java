package com.melvabex.sandbox.reflect.android.app;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefConstructor;
import com.melvabex.sandbox.r.RefMethod;
import com.melvabex.sandbox.r.RefObject;
import com.melvabex.sandbox.r.RefStaticMethod;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code android.app.SearchableInfo}: its members as the engine reaches them by reflection (null where absent). */
public class SearchableInfo {
    public static Class<?> Class = RefClass.load(SearchableInfo.class, "android.app.SearchableInfo");
    public static RefStaticMethod<android.app.SearchableInfo> getActivityMetaData;
}
