package com.melvabex.sandbox.r.android.content.pm;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefConstructor;
import com.melvabex.sandbox.r.RefMethod;
import com.melvabex.sandbox.r.RefObject;
import com.melvabex.sandbox.r.RefStaticMethod;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code android.content.pm.PackageParser}: its members as the engine reaches them by reflection (null where absent). */
public class PackageParserLollipop22 {
    public static Class<?> Class = RefClass.load(PackageParserLollipop22.class, "android.content.pm.PackageParser");
    public static RefStaticMethod<Object> collectCertificates;
    public static RefConstructor<android.content.pm.PackageParser> ctor;
    public static RefStaticMethod<android.content.pm.ActivityInfo> generateActivityInfo;
    public static RefStaticMethod<android.content.pm.ApplicationInfo> generateApplicationInfo;
    public static RefStaticMethod<android.content.pm.PackageInfo> generatePackageInfo;
    public static RefStaticMethod<android.content.pm.ProviderInfo> generateProviderInfo;
    public static RefStaticMethod<android.content.pm.ServiceInfo> generateServiceInfo;
    public static RefMethod<android.content.pm.PackageParser.Package> parsePackage;
}
