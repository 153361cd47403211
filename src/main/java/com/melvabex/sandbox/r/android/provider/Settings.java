package com.melvabex.sandbox.r.android.provider;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefConstructor;
import com.melvabex.sandbox.r.RefMethod;
import com.melvabex.sandbox.r.RefObject;
import com.melvabex.sandbox.r.RefStaticMethod;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code android.provider.Settings}: its members as the engine reaches them by reflection (null where absent). */
public class Settings {
    public static Class<?> Class = RefClass.load(Settings.class, "android.provider.Settings");

    public static class Global {
        public static Class<?> Class = RefClass.load(Settings.Global.class, "android.provider.Settings$Global");
        public static RefStaticObject<Object> sNameValueCache;
    }

    public static class NameValueCache {
        public static Class<?> Class = RefClass.load(Settings.NameValueCache.class, "android.provider.Settings$NameValueCache");
        public static RefObject<Object> mContentProvider;
    }

    public static class Secure {
        public static Class<?> Class = RefClass.load(Settings.Secure.class, "android.provider.Settings$Secure");
        public static RefStaticObject<Object> sNameValueCache;
    }

    public static class System {
        public static Class<?> Class = RefClass.load(Settings.System.class, "android.provider.Settings$System");
        public static RefStaticObject<Object> sNameValueCache;
    }
}
