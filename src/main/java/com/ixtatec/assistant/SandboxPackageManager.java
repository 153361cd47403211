package com.ixtatec.assistant;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.os.RemoteException;

import com.ixtatec.assistant.sdk.BoxApplication;
import com.melvabex.sandbox.SandboxLauncher;
import com.melvabex.sandbox.alt.client.AltCapabilities;
import com.melvabex.sandbox.alt.client.AltClientProcess;
import com.melvabex.sandbox.service.AltActivityManager;
import com.melvabex.sandbox.service.AltDexOverride;
import com.melvabex.sandbox.service.AltPackage;
import com.melvabex.sandbox.service.AltPackageManager;
import com.melvabex.sandbox.service.AltPackageManager2;
import com.melvabex.sandbox.utilities.MyLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The sandbox's package side as a client sees it, and the sandbox's file layout.
 *
 * Layout, rooted in the host app's own data dir ({@code <data>/sandbox/}):
 * {@code system/} the services' files, {@code app/<pkg>/} an installed package (base.apk, its
 * dex, lib/, signature/), {@code app/.installtmp/<pkg>/} an install in progress,
 * {@code app-lib/<pkg>/<abi>/} native libraries, {@code data/user/<user>/<pkg>/} and
 * {@code data/user_de/<user>/<pkg>/} a package's data per sandbox user, {@code tmp/}.
 * External: {@code <external>/Android/data/<host>/sandbox/<user>/<pkg>/} a package's external
 * data (as BackupUtils reads it) and {@code <external>/sandbox/<user>/} the user's sdcard root.
 *
 * PackageInfoResolver is the same class under another name.
 */
public class SandboxPackageManager {
    private static final String INSTALL_TEMP_FOLDER = ".installtmp";

    private static PackageInfoResolver instance;
    private static AltCapabilities capabilities = AltCapabilities.DEFAULT;

    private final AltPackageManager2 packageManager;

    protected SandboxPackageManager(AltPackageManager2 packageManager) {
        this.packageManager = packageManager;
    }

    public static void initialize(AltPackageManager2 altPackageManager) {
        instance = new PackageInfoResolver(altPackageManager);
    }

    /**
     * The client's instance; in the host process (one process) it is made over the sandbox's
     * own package service once that exists. Null before.
     */
    public static PackageInfoResolver getInstance() {
        if (instance == null && AltActivityManager.getInstance() != null) {
            initialize(AltActivityManager.getInstance().getPackageManager());
        }
        return instance;
    }

    public static void setCapabilities(AltCapabilities altCapabilities) {
        capabilities = altCapabilities;
    }

    public static AltCapabilities getCapabilities() {
        return capabilities;
    }

    private static int getCurrentUserId() {
        if (AltClientProcess.getInstance() != null && AltClientProcess.getVuid() >= 0) {
            return AltClientProcess.getVuid();
        }
        return 0;
    }

    /**
     * Whether the package is installed in the sandbox for this process's user.
     */
    public boolean isPackageCached(String packageName) {
        if (packageName == null) {
            return false;
        }
        try {
            return packageManager.isPackageAvailable(getCurrentUserId(), packageName);
        } catch (RemoteException e) {
            MyLog.e_e("<SandboxPackageManager> isPackageCached(%s)", e, packageName);
            return false;
        }
    }

    /**
     * The package's sandbox record for this process's user, or null when it is not installed.
     * The client runs in the sandbox's own process, where the package service is the local object.
     */
    public AltPackage getAltPackage(String packageName) {
        if (packageManager instanceof AltPackageManager) {
            return ((AltPackageManager) packageManager).getAltPackage(getCurrentUserId(), packageName);
        }
        return null;
    }

    /**
     * The filter with protected actions mapped for the host, or null to keep the caller's.
     */
    public IntentFilter filterIntent(IntentFilter filter) {
        try {
            return packageManager.getPreferredFilter(getCurrentUserId(), filter);
        } catch (RemoteException e) {
            return null;
        }
    }

    public ActivityInfo getActivityInfo2(ComponentName component, int flags) {
        try {
            return packageManager.getActivityInfo(getCurrentUserId(), AltClientProcess.getInstance(),
                    component, flags);
        } catch (RemoteException e) {
            return null;
        }
    }

    /**
     * Whether the two packages may share components (same package, host of each other or same
     * shared user).
     */
    public boolean verifySignature(String packageName, String otherPackageName) {
        try {
            return packageManager.checkPackageRelation(packageName, otherPackageName);
        } catch (RemoteException e) {
            return false;
        }
    }

    public AltDexOverride[] getDexOverrides(String packageName) {
        List<AltDexOverride> result = new ArrayList<>();
        try {
            AltDexOverride[] overrides = packageManager.getDexOverrides();
            if (overrides != null) {
                for (AltDexOverride override : overrides) {
                    if (packageName.equals(override.packageName)) {
                        result.add(override);
                    }
                }
            }
        } catch (RemoteException e) {
            MyLog.e_e("<SandboxPackageManager> getDexOverrides(%s)", e, packageName);
        }
        return result.toArray(new AltDexOverride[0]);
    }

    /**
     * For a sandboxed activity-alias, points the intent at the alias's target activity.
     */
    public static void resolveTargetActivity(Context context, Intent intent, ResolveInfo resolveInfo) {
        ActivityInfo info = resolveInfo.activityInfo;
        if (info != null && info.targetActivity != null) {
            intent.setComponent(new ComponentName(info.packageName, info.targetActivity));
        }
    }

    /**
     * Points the application's data dirs at the package's sandbox data dirs for the user, and,
     * for a package whose native libraries the sandbox extracted, its library dir at the
     * extracted ones of this process's ABI.
     */
    public static void prepareAppInfo(int userId, ApplicationInfo appInfo, AltPackage pkg) {
        if (pkg.isPlugin || pkg.customLibraries) {
            String abi;
            if (Build.VERSION.SDK_INT >= 23 && Process.is64Bit()) {
                abi = Build.SUPPORTED_64_BIT_ABIS[0];
            } else if (Build.VERSION.SDK_INT >= 21) {
                abi = Build.SUPPORTED_32_BIT_ABIS[0];
            } else {
                abi = Build.CPU_ABI;
            }
            appInfo.nativeLibraryDir = getLibPath(appInfo.packageName, abi, false);
        }
        appInfo.dataDir = getUserAppDir(userId, appInfo.packageName);
        if (Build.VERSION.SDK_INT >= 24) {
            appInfo.deviceProtectedDataDir = getUserDeDir(userId, appInfo.packageName);
            appInfo.credentialProtectedDataDir = appInfo.dataDir;
        }
    }

    private static Context getHostContext() {
        Context context = BoxApplication.getInstance();
        return context != null ? context : SandboxLauncher.getApplication();
    }

    private static String makeDirs(String path, boolean create) {
        if (create) {
            new File(path).mkdirs();
        }
        return path;
    }

    /**
     * The sandbox's root in the host's data dir, ending with "/".
     */
    private static String getSandboxRoot() {
        return getHostContext().getApplicationInfo().dataDir + "/sandbox/";
    }

    private static String getExternalRoot() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/"
                + getHostContext().getPackageName() + "/sandbox/";
    }

    /**
     * A file of the sandbox's services; its folder is made.
     */
    public static File getSandboxFile(String name) {
        File folder = new File(getSandboxRoot(), "system");
        folder.mkdirs();
        return new File(folder, name);
    }

    public static String getSettingsFile(int userId) {
        return makeDirs(getSandboxRoot() + "system/users/" + userId, true) + "/settings.ini";
    }

    public static String getUserAppDir(int userId, String packageName) {
        return getSandboxRoot() + "data/user/" + userId + "/" + packageName + "/";
    }

    public static String getUserDeDir(int userId, String packageName) {
        return getSandboxRoot() + "data/user_de/" + userId + "/" + packageName + "/";
    }

    /**
     * A path in the package's data dir for the user: the internal one, or the external one.
     */
    public static String getAppSubPath(String packageName, int userId, boolean internal, String subPath) {
        return (internal ? getUserAppDir(userId, packageName) : getExternalAppDir(userId, packageName))
                + subPath;
    }

    public static String getExternalAppDir(int userId, String packageName) {
        return getExternalRoot() + userId + "/" + packageName + "/";
    }

    /**
     * The user's sdcard root: what a sandboxed app sees as external storage.
     */
    public static String getExternalSandboxDir(int userId) {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/sandbox/" + userId + "/";
    }

    public static String getTempDir() {
        return getSandboxRoot() + "tmp/";
    }

    public static String getExternalTempDir() {
        return getExternalRoot() + "tmp/";
    }

    /**
     * The folder of installed packages.
     */
    public static String getAppRoot(boolean create) {
        return makeDirs(getSandboxRoot() + "app/", create);
    }

    /**
     * The package's install folder, or its folder for an install in progress.
     */
    public static String getPackageFolder(String packageName, boolean temp, boolean create) {
        return makeDirs(getAppRoot(false) + (temp ? INSTALL_TEMP_FOLDER + "/" : "") + packageName + "/",
                create);
    }

    public static String getAppDataDir(String packageName, boolean create) {
        return getPackageFolder(packageName, false, create);
    }

    public static String getBaseApkPath(String packageName, boolean temp) {
        return getPackageFolder(packageName, temp, false) + "base.apk";
    }

    public static String getApkPath(String packageName) {
        return getBaseApkPath(packageName, false);
    }

    public static String getPrivateApkPath(String packageName) {
        return getApkPath(packageName);
    }

    public static String getFallbackApkPath(String packageName) {
        return getApkPath(packageName);
    }

    /**
     * Where the package's optimized dex lives: next to its APK.
     */
    public static String getCompDirDefault(String packageName, boolean create) {
        return getAppDataDir(packageName, create);
    }

    public static String getLibFolder(String packageName, boolean temp, boolean create) {
        return makeDirs(getPackageFolder(packageName, temp, false) + "lib/", create);
    }

    public static String getLibFolderDefault(String packageName, boolean create) {
        return getLibFolder(packageName, false, create);
    }

    public static String getSignatureDir(String packageName, boolean temp, boolean create) {
        return makeDirs(getPackageFolder(packageName, temp, false) + "signature/", create);
    }

    public static String getDeSignatureDir(String packageName, boolean create) {
        return getSignatureDir(packageName, false, create);
    }

    /**
     * The package's native libraries for one ABI; kept outside the install folder, so replacing
     * that folder at the end of an install leaves them.
     */
    public static String getLibPath(String packageName, String abi, boolean create) {
        return makeDirs(getSandboxRoot() + "app-lib/" + packageName + "/" + abi + "/", create);
    }

    public static String getLibDirFor(String packageName, String abi) {
        return getLibPath(packageName, abi, false);
    }
}
