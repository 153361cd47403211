package com.melvabex.sandbox.r.android.content.pm;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefConstructor;
import com.melvabex.sandbox.r.RefMethod;
import com.melvabex.sandbox.r.RefObject;
import com.melvabex.sandbox.r.RefStaticMethod;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code android.content.pm.PackageParser}: its members as the engine reaches them by reflection (null where absent). */
public class PackageParser {
    public static Class<?> Class = RefClass.load(PackageParser.class, "android.content.pm.PackageParser");
    public static RefStaticMethod<Object> collectCertificates;
    public static RefConstructor<android.content.pm.PackageParser> ctor;
    public static RefStaticMethod<android.content.pm.ActivityInfo> generateActivityInfo;
    public static RefStaticMethod<android.content.pm.ApplicationInfo> generateApplicationInfo;
    public static RefStaticMethod<android.content.pm.PackageInfo> generatePackageInfo;
    public static RefStaticMethod<android.content.pm.ProviderInfo> generateProviderInfo;
    public static RefStaticMethod<android.content.pm.ServiceInfo> generateServiceInfo;
    public static RefMethod<android.content.pm.PackageParser.Package> parsePackage;

    public static class Activity {
        public static Class<?> Class = RefClass.load(PackageParser.Activity.class, "android.content.pm.PackageParser$Activity");
        public static RefObject<android.content.pm.ActivityInfo> info;
    }

    public static class Component {
        public static Class<?> Class = RefClass.load(PackageParser.Component.class, "android.content.pm.PackageParser$Component");
        public static RefObject<java.lang.String> className;
        public static RefObject<java.util.ArrayList> intents;
    }

    public static class Package {
        public static Class<?> Class = RefClass.load(PackageParser.Package.class, "android.content.pm.PackageParser$Package");
        public static RefObject<java.util.ArrayList> activities;
        public static RefObject<android.os.Bundle> mAppMetaData;
        public static RefObject<java.lang.String> mSharedUserId;
        public static RefObject<Object> mSignatures;
        public static RefObject<Integer> mVersionCode;
        public static RefObject<java.lang.String> packageName;
        public static RefObject<java.util.ArrayList> permissionGroups;
        public static RefObject<java.util.ArrayList> permissions;
        public static RefObject<java.util.ArrayList> protectedBroadcasts;
        public static RefObject<java.util.ArrayList> providers;
        public static RefObject<java.util.ArrayList> receivers;
        public static RefObject<java.util.ArrayList> requestedPermissions;
        public static RefObject<java.util.ArrayList> services;
    }

    public static class Permission {
        public static Class<?> Class = RefClass.load(PackageParser.Permission.class, "android.content.pm.PackageParser$Permission");
        public static RefObject<android.content.pm.PermissionInfo> info;
    }

    public static class PermissionGroup {
        public static Class<?> Class = RefClass.load(PackageParser.PermissionGroup.class, "android.content.pm.PackageParser$PermissionGroup");
        public static RefObject<android.content.pm.PermissionGroupInfo> info;
    }

    public static class Provider {
        public static Class<?> Class = RefClass.load(PackageParser.Provider.class, "android.content.pm.PackageParser$Provider");
        public static RefObject<android.content.pm.ProviderInfo> info;
    }

    public static class Service {
        public static Class<?> Class = RefClass.load(PackageParser.Service.class, "android.content.pm.PackageParser$Service");
        public static RefObject<android.content.pm.ServiceInfo> info;
    }
}
