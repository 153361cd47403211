package com.melvabex.sandbox.r.android.location;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefConstructor;
import com.melvabex.sandbox.r.RefMethod;
import com.melvabex.sandbox.r.RefObject;
import com.melvabex.sandbox.r.RefStaticMethod;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code android.location.LocationManager}: its members as the engine reaches them by reflection (null where absent). */
public class LocationManager {
    public static Class<?> Class = RefClass.load(LocationManager.class, "android.location.LocationManager");
    public static RefObject<android.location.ILocationManager> mService;
}
