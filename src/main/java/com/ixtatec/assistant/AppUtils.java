/*
 * Answers questions about apps either inside the sandbox user's space, using AltPackageManager and
 * the sandbox user id held by BoxApplication, or on the host device, using the Android
 * PackageManager. Every method is static and keeps no state, so each call queries afresh and
 * nothing is cached. Most methods swallow their exceptions and fall back to false, 0 or null, so
 * callers must read those values as "unknown or absent".
 */
package com.ixtatec.assistant;

import android.content.Context;
import android.content.pm.PackageManager;

import com.ixtatec.assistant.sdk.BoxApplication;
import com.melvabex.sandbox.service.AltActivityManager;
import com.melvabex.sandbox.service.AltPackageManager;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class AppUtils {

    /**
     * Builds a new set on each call from the names registered for the sandbox user; the HashSet
     * drops duplicates. Exceptions are not caught here and reach the caller.
     */
    public static Set<String> getSandboxPackageNames() {
        int sandboxUserId = BoxApplication.getInstance().getSandboxUserId();
        AltPackageManager pms = AltActivityManager.getInstance((Context) BoxApplication.getInstance()).getPackageManager();
        Set<String> sandboxPackageNames = new HashSet<>();
        Collections.addAll(sandboxPackageNames, pms.getPackageNamesForUser(sandboxUserId));
        return sandboxPackageNames;
    }


    /**
     * Returns false both when the package is absent and when the lookup throws, so false does not
     * prove the package is missing from the sandbox.
     */
    public static boolean isSandboxPackage(String packageName) {
        boolean result = false;
        try {
            result = AppUtils.getSandboxPackageNames().contains(packageName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Checks the host device, not the sandbox; flag 0 requests only the basic PackageInfo, and
     * only NameNotFoundException is mapped to false.
     */
    public static boolean isPackageInstalled(String packageName) {
        boolean result = false;
        try {
            BoxApplication.getInstance().getPackageManager().getPackageInfo(packageName, 0);
            result = true;
        } catch (PackageManager.NameNotFoundException e) {
            result = false;
        }
        return result;
    }


    /**
     * Returns 0 when the package is not installed on the host, so 0 cannot be told apart from a
     * real version code of 0.
     */
    public static int getPackageVersionCode(String packageName) {
        int result = 0;
        try {
            result = BoxApplication.getInstance().getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return result;
    }

    /**
     * Returns the sandbox per-user app directory for the package, or null if resolving it throws.
     */
    public static String getSandboxDataPath(String packageName) {
        String filesDir = null;
        try {
            filesDir = PackageInfoResolver.getUserAppDir(BoxApplication.getInstance().getSandboxUserId(), packageName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return filesDir;
    }

    /**
     * Resolves the same per-user app directory as getSandboxDataPath, returning null on failure.
     */
    public static String getSandboxFilesPath(String packageName) {
        String filesDir = null;
        try {
            filesDir = PackageInfoResolver.getUserAppDir(BoxApplication.getInstance().getSandboxUserId(), packageName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return filesDir;
    }

    // Removes the app's "FloatWindow" directory and recreates it only when the preference is on
    public static void resetFloatWindowDir(String packageName) {
        try {
            boolean isSystemFloat = BoxPrefs.isSystemFloatWindow();
            String sandboxDataDir = PackageInfoResolver.getUserAppDir(BoxApplication.getInstance().getSandboxUserId(), packageName);
            File targetFloatDir = new File(sandboxDataDir, "FloatWindow");
            // Deleting first means old contents never survive; when the preference is on, mkdirs
            // then leaves an empty directory.
            if (targetFloatDir.exists() && targetFloatDir.isDirectory()) {
                FileUtils2.deleteRecursively(targetFloatDir);
            }
            if (isSystemFloat) {
                targetFloatDir.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
