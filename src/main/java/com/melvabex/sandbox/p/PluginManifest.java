package com.melvabex.sandbox.p;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * What an installed plugin APK says of itself: its package, version and manifest meta-data
 * (SupportVersionName, Version0). An APK that can't be read as a package is refused.
 */
public class PluginManifest {
    public final String apkPath;
    public final String packageName;
    public final int versionCode;
    public final Bundle metaData;

    public PluginManifest(Context context, String apkPath) {
        PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(apkPath,
                PackageManager.GET_META_DATA);
        if (packageInfo == null) {
            throw new IllegalArgumentException("not a plugin package: " + apkPath);
        }
        this.apkPath = apkPath;
        this.packageName = packageInfo.packageName;
        this.versionCode = packageInfo.versionCode;
        this.metaData = packageInfo.applicationInfo != null ? packageInfo.applicationInfo.metaData : null;
    }
}
