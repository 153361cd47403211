/*
 * A ContentProvider whose call() method dispatches on a method name to helpers that do package
 * work for sandboxed apps. Those helpers measure storage, clear data, compile dex files, kill
 * processes and kill orphans. The static helpers getPackageStats and optimizePackages are the
 * client side: they pack arguments into a Bundle and call this provider through providerUri.
 * Package names that arrive from outside pass isPackageFileName before any path is built from
 * them. Every helper except computePackageSize and updateAdId returns null.
 */
package com.melvabex.sandbox.hook;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageStats;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;

import com.ixtatec.assistant.PackageInfoResolver;
import com.melvabex.sandbox.NativeObserver;
import com.melvabex.sandbox.NativeUtils;
import com.melvabex.sandbox.service.AltUser;
import com.melvabex.sandbox.utilities.ContentProviderHelper;
import com.melvabex.sandbox.utilities.SandboxConstants;

import dalvik.system.DexFile;

import java.io.File;
import java.util.Random;

public class PackageProvider extends ContentProvider {
    /**
     * The authority comes from SandboxConstants, and both static helpers use this Uri to reach the
     * provider.
     */
    public static Uri providerUri = Uri.parse("content://" + SandboxConstants.SANDBOX64_HELPER_NAME);

    /**
     * The one-element array lets the anonymous observer write the size back. The method returns
     * whatever value the array holds once nativeScanFolder returns, and 0 if the observer never
     * saw a callback with ret equal to 1.
     */
    private long getFolderSize(String folder) {
        final long[] folderSize = {0};

        NativeUtils.nativeScanFolder(new ObserverBase() {
            @Override
            public void onResult(int ret, long result) {
                if (ret == 1) {
                    folderSize[0] = result;
                }
            }
        }, folder);

        return folderSize[0];
    }

    /**
     * Any exception from the provider call is printed and yields null, as does a missing result
     * Bundle.
     */
    public static PackageStats getPackageStats(Context context, int vuid, String packageName) {
        PackageStats stats = null;
        try {
            Bundle input = new Bundle();
            input.putInt("vuid", vuid);
            input.putString("package", packageName);

            Bundle result = ContentProviderHelper.callProvider(context, providerUri,
                    "getPackageSize", null, input);

            if (result != null) {
                stats = result.getParcelable("stats");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return stats;
    }

    /**
     * The name is accepted only as a single path segment. For example, "com.example" passes, while
     * "a/b" and "../x" fail because getName returns "b" and "x". "." and ".." are rejected
     * explicitly because getName returns them unchanged.
     */
    private static boolean isPackageFileName(String packageName) {
        return packageName != null && !packageName.isEmpty()
                && !".".equals(packageName) && !"..".equals(packageName)
                && new File(packageName).getName().equals(packageName);
    }

    private Bundle computePackageSize(Bundle input) {
        int vuid = input.getInt("vuid");
        String packageName = input.getString("package");

        if (!isPackageFileName(packageName)) {
            return null;
        }

        PackageStats stats = new PackageStats(packageName);

        // The cache directory lies inside the app directory, so cache bytes are counted again in
        // the full-folder scan below.
        String cacheDir = PackageInfoResolver.getUserAppDir(vuid, packageName) + "cache/";
        stats.cacheSize = getFolderSize(cacheDir);

        String apkFolder = PackageInfoResolver.getUserAppDir(vuid, packageName);
        // Subtracting the cache avoids counting those bytes twice. For example, a 10,000-byte
        // folder holding a 4,000-byte cache gives dataSize 6,000. The external sizes below follow
        // the same rule.
        stats.dataSize = getFolderSize(apkFolder) - stats.cacheSize;

        String externalCacheDir = PackageInfoResolver.getExternalAppDir(vuid, packageName) + "cache/";
        stats.externalCacheSize = getFolderSize(externalCacheDir);

        String externalApkFolder = PackageInfoResolver.getExternalAppDir(vuid, packageName);
        stats.externalDataSize = getFolderSize(externalApkFolder) - stats.externalCacheSize;

        // The dex path is the fallback APK path with ".apk" replaced by ".dex". If that file is
        // absent, codeSize keeps its default of 0.
        File dexFile = new File(PackageInfoResolver.getFallbackApkPath(packageName).replace(".apk", ".dex"));
        if (dexFile.exists()) {
            stats.codeSize = dexFile.length();
        }

        Bundle result = new Bundle();
        result.putParcelable("stats", stats);

        return result;
    }

    public static void optimizePackages(Context context, String apks[], String packages[]) {
        Bundle dexBundle = new Bundle();
        dexBundle.putStringArray("apk", apks);
        dexBundle.putStringArray("package", packages);

        try {
            ContentProviderHelper.callProvider(context, providerUri,
                    "optimize", null, dexBundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Bundle clearData(Bundle input) {
        int vuid = input.getInt("vuid");
        String packageName = input.getString("package");
        boolean async = input.getBoolean("async");

        if (!isPackageFileName(packageName)) {
            return null;
        }

        String dataFolder = PackageInfoResolver.getUserAppDir(vuid, packageName);
        String externalDataFolder = PackageInfoResolver.getExternalAppDir(vuid, packageName);

        final String tmpDataFolder = PackageInfoResolver.getTempDir();
        final String tmpExternalDataFolder = PackageInfoResolver.getExternalTempDir();

        File tmpFolder = new File(tmpDataFolder);
        if (!tmpFolder.exists()) {
            tmpFolder.mkdirs();
        }

        tmpFolder = new File(tmpExternalDataFolder);
        if (!tmpFolder.exists()) {
            tmpFolder.mkdirs();
        }

        String uniqueTmpName;

        // A name is built from the package, the current time in milliseconds and a random number
        // below 1000. The loop retries until no entry with that name exists in either temp folder.
        while (true) {
            uniqueTmpName = String.format("%s_%d_%d_%s_%d",
                    packageName, 0, System.currentTimeMillis(), "rb", new Random().nextInt(1000));

            if (!new File(tmpDataFolder, uniqueTmpName).exists() && !new File(tmpExternalDataFolder, uniqueTmpName).exists()) {
                break;
            }
        }

        final File tmp = new File(tmpDataFolder, uniqueTmpName);
        final File externalTmp = new File(tmpExternalDataFolder, uniqueTmpName);

        // The folders are first moved aside by renaming, so the package's data paths vanish at
        // once. Only then are the moved copies deleted.
        new File(dataFolder).renameTo(tmp);
        new File(externalDataFolder).renameTo(externalTmp);

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                NativeUtils.nativeRmDir(tmp.getAbsolutePath());
                NativeUtils.nativeRmDir(externalTmp.getAbsolutePath());
            }
        };

        // When async is true, deletion runs on a new thread and the method returns before it ends.
        // Otherwise the method blocks until both folders are removed.
        if (async) {
            new Thread(runnable).start();
        } else {
            runnable.run();
        }

        return null;
    }

    private Bundle dexOptimize(Bundle input) {
        String apks[] = input.getStringArray("apk");
        String packages[] = input.getStringArray("package");

        // Entries are paired by index, so packages must have at least as many entries as apks.
        for (int i = 0; i < apks.length; i ++) {
            File oatPath = new File(PackageInfoResolver.getCompDirDefault(packages[i], false));

            oatPath.mkdirs();

            String oatFile = PluginPackageManager.getDexOutputPath(new File(apks[i]), oatPath);

            try {
                // Loading the dex with an output path writes the compiled file there. The DexFile
                // is then closed at once. A failure is printed, and the loop goes on to the next
                // APK.
                DexFile dexFile = DexFile.loadDex(apks[i], oatFile, 0);
                dexFile.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    private Bundle forceStop(Bundle input) {
        // The pid may be a single Integer or an int array. Any other type, or a missing value,
        // kills nothing.
        Object pid = input.get("pid");

        if (pid != null) {
            if (pid instanceof Integer) {
                Process.killProcess((Integer) pid);
            } else if (pid instanceof int[]) {
                for (int i : (int[]) pid) {
                    Process.killProcess(i);
                }
            }
        }

        return null;
    }

    private Bundle killOrphans(Bundle input) {
        boolean killAll = input.getBoolean("kill_all");

        NativeUtils.nativeKillOrphans(killAll);

        return null;
    }

    /**
     * The user object is returned unchanged in a new Bundle.
     */
    private Bundle updateAdId(Bundle input) {
        AltUser user = input.getParcelable("user");

        Bundle result = new Bundle();
        result.putParcelable("user", user);

        return result;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        return 0;
    }

    /**
     * Base observer for native scans. It reports a cancel threshold of 0 and never cancelled,
     * leaving subclasses to implement only onResult.
     */
    abstract class ObserverBase implements NativeObserver {
        @Override
        public int cancelCheckThreshold() {
            return 0;
        }

        @Override
        public boolean isCancled() {
            return false;
        }
    }

    /**
     * Method names that match no branch return null, and so do the helpers that produce no data.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if ("getPackageSize".equals(method)) {
            return computePackageSize(extras);
        } else if ("clearData".equals(method)) {
            return clearData(extras);
        } else if ("forceStop".equals(method)) {
            return forceStop(extras);
        } else if ("optimize".equals(method)) {
            return dexOptimize(extras);
        } else if ("killOrphans".equals(method)) {
            return killOrphans(extras);
        } else if ("updateAdId".equals(method)) {
            return updateAdId(extras);
        }

        return null;
    }
}
