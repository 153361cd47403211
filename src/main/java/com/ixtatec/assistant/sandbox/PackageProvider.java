/*
 * Describes a group of installed packages and how to tell, from another package's info, that the
 * other package relies on this group. Each subclass fills packageNames, chooses the info type it
 * needs (PackageInfo with activities or ApplicationInfo with meta-data) and tests a fetched info
 * object in matches. isRequired decides whether a package that cannot be found removes the whole
 * provider or only that name. The two static helpers fetch info by type, the second through
 * PackageCacheManager and returning null on a runtime failure. SandboxInitializer fills the public
 * sets and cache, reads them during dependency resolution and then sets dependencies and cache to
 * null.
 */
package com.ixtatec.assistant.sandbox;

import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.SparseArray;

import com.ixtatec.assistant.PackageSets;
import com.melvabex.sandbox.parser.PackageCacheManager;

import java.util.HashMap;
import java.util.HashSet;

public abstract class PackageProvider {
    // 1: PackageInfo with activities, 2: ApplicationInfo with meta-data
    public int type = 1;
    /**
     * The names this provider stands for; the loader removes absent optional names and drops the
     * provider once none are left.
     */
    public HashSet<String> packageNames;
    /**
     * Names of the providers this one depends on, minus its own names; built at the end of
     * dependency resolution.
     */
    public HashSet<String> dependentNames;
    /**
     * Other providers whose matches accepted one of this provider's packages, grown transitively
     * by the loader and set to null once resolution ends.
     */
    public HashSet<PackageProvider> dependencies;
    /**
     * Per package name, the fetched info keyed by query type, so a type already fetched is reused
     * instead of queried again; set to null after resolution.
     */
    public HashMap<String, SparseArray<Object>> cache;

    public PackageProvider() {
        packageNames = new HashSet<String>();
        dependencies = new HashSet<PackageProvider>();
        dependentNames = new HashSet<String>();
        cache = new HashMap<String, SparseArray<Object>>();
    }

    public PackageProvider(String packageName) {
        this();
        packageNames.add(packageName);
    }

    /**
     * Receives info about one of another provider's packages, or null when that package could not
     * be found; every override here returns false for null.
     */
    public abstract boolean matches(Object packageInfo);

    /**
     * Whether a missing {@code packageName} drops this whole provider.
     */
    public boolean isRequired(String packageName) {
        // By default, losing any listed package drops the whole provider.
        return true;
    }

    /**
     * Throws NameNotFoundException when the package is absent; an apkType other than 1 or 2
     * returns null without a query.
     */
    public static Object queryPackage(PackageManager pm, String packageName,int apkType) throws PackageManager.NameNotFoundException {
        Object o = null;
        if (1 == apkType) {
            o = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } else if (2 == apkType) {
            o = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
        }
        return o;
    }

    /**
     * Same lookup by type through PackageCacheManager; a RuntimeException is swallowed and gives
     * null, which the loader treats as a dead package manager.
     */
    public static Object queryPackageSafe(PackageManager pm, String packageName,
                                          int apkType) {
        Object o = null;
        try {
            if (1 == apkType) {
                o = PackageCacheManager.resolveParsedPackage(pm, packageName, null
                ,PackageManager.GET_ACTIVITIES, 1);
            } else if (2 == apkType) {
                o = PackageCacheManager.resolveParsedPackage(pm, packageName, null
                        , PackageManager.GET_META_DATA, 2);
            }
        } catch (RuntimeException e1) {
        }
        return o;
    }

    public static class EvernoteProvider extends PackageProvider {
        public EvernoteProvider() {
            super("com.evernote");
        }
        /**
         * True only for PackageInfo whose activities include the login activity under its exact
         * class name; ApplicationInfo, null or a null activity array gives false.
         */
        @Override
        public boolean matches(Object packageInfo) {
            boolean result = false;
            if (packageInfo instanceof PackageInfo) {
                PackageInfo appInfo = (PackageInfo) packageInfo;
                if (appInfo.activities != null) {
                    for (ActivityInfo info : appInfo.activities) {
                        if (TextUtils.equals(info.name, "com.evernote.client.android.login.EvernoteLoginActivity")) {
                            result = true;
                            break;
                        }
                    }
                }
            }
            return result;
        }
    }

    public static class FacebookProvider extends PackageProvider {
        /**
         * Adds two names without using the one-name constructor; isRequired exempts the second, so
         * the provider survives when only the first is installed.
         */
        public FacebookProvider() {
            packageNames.add("com.facebook.katana");
            packageNames.add("com.facebook.orca");
        }

        @Override
        public boolean matches(Object packageInfo) {
            boolean result = false;
            if (packageInfo instanceof PackageInfo) {
                PackageInfo appInfo = (PackageInfo) packageInfo;
                if (appInfo.activities != null) {
                    for (ActivityInfo info : appInfo.activities) {
                        // An exact class-name match on the SDK activity marks the package as
                        // depending on this provider.
                        if (TextUtils.equals(info.name, "com.facebook.FacebookActivity")) {
                            result = true;
                            break;
                        }
                    }
                }
            }
            return result;
        }

        @Override
        public boolean isRequired(String packageName) {
            // A missing Messenger does not drop this provider
            return !TextUtils.equals(packageName, "com.facebook.orca");
        }
    }

    public static class GmsProvider extends PackageProvider {
        public GmsProvider() {
            // Type 2 makes the loader fetch other packages as ApplicationInfo with meta-data,
            // which is what matches inspects.
            type = 2;
            packageNames.addAll(PackageSets.googlePlayPackages);
        }

        @Override
        public boolean matches(Object packageInfo) {
            boolean result = false;
            if (packageInfo instanceof ApplicationInfo) {
                ApplicationInfo appInfo = (ApplicationInfo) packageInfo;
                if (appInfo.metaData != null) {
                    // Any package whose meta-data holds the version key matches, whatever the
                    // value.
                    result = appInfo.metaData.containsKey("com.google.android.gms.version");
                }
            }
            return result;
        }

        @Override
        public boolean isRequired(String packageName) {
            // No name is required: absent ones are removed one at a time, and the provider is
            // dropped only when all of them are absent.
            return false;
        }
    }

    public static class TwitterProvider extends PackageProvider {
        public TwitterProvider() {
            super("com.twitter.android");
        }
        @Override
        public boolean matches(Object packageInfo) {
            boolean result = false;
            if (packageInfo instanceof PackageInfo) {
                PackageInfo appInfo = (PackageInfo) packageInfo;
                if (appInfo.activities != null) {
                    for (ActivityInfo info : appInfo.activities) {
                        // An exact class-name match on the OAuth activity marks the package as
                        // depending on this provider.
                        if (TextUtils.equals(info.name,
                                "com.twitter.sdk.android.core.identity.OAuthActivity")) {
                            result = true;
                            break;
                        }
                    }
                }
            }
            return result;
        }
    }

    public static class WeChatProvider extends PackageProvider {
        public WeChatProvider() {
            super("com.tencent.mm");
        }
        @Override
        public boolean matches(Object packageInfo) {
            boolean result = false;
            if (packageInfo instanceof PackageInfo) {
                PackageInfo appInfo = (PackageInfo) packageInfo;
                if (appInfo.activities != null) {
                    for (ActivityInfo info : appInfo.activities) {
                        // A suffix test, so an entry activity in any package counts.
                        if (info.name.endsWith("WXEntryActivity")) {
                            result = true;
                            break;
                        }
                    }
                }
            }
            return result;
        }
    }
}
