/*
 * Returns the user-visible label of a package. An EmptyPackageInfo placeholder gives null, and ""
 * is returned when loading the label throws.
 */
package com.ixtatec.assistant;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.ixtatec.assistant.sandbox.EmptyPackageInfo;
import com.ixtatec.assistant.sdk.BoxApplication;

public class PackageLabels {
    public static CharSequence getAppLabel(PackageInfo packageInfo) {
        if(packageInfo instanceof EmptyPackageInfo) {
            return null;
        }

        CharSequence result = "";
        // This call sits outside the try, so BoxApplication.getInstance() must already return an
        // instance or the method throws.
        PackageManager pm = BoxApplication.getInstance().getPackageManager();
        try {
            result = packageInfo.applicationInfo.loadLabel(pm);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
