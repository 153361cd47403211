/*
 * Moves one game's sandbox data between host apps through content provider calls. The exporting
 * side packs the data into a bundle of zip archives in backupGameData and answers compatibility
 * checks in checkSupport, which compares the stored transfer time with the stored game exit time.
 * The importing side finds peers with querySupportingApps, which calls action_check on each
 * matching provider. restoreGameData then pulls the archives with action_get_data and unpacks each
 * one into the game's sandbox data path, but only after zipEntriesWithin has confirmed that no
 * entry resolves outside that path.
 */
package com.ixtatec.assistant.sdk.syncdata;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.ixtatec.assistant.AppUtils;
import com.ixtatec.assistant.BackupUtils;
import com.ixtatec.assistant.FileUtils2;
import com.ixtatec.assistant.PackageUtils;
import com.ixtatec.assistant.BoxPrefs;
import com.melvabex.sandbox.utilities.PackageQuery;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 导出到宿主进程的数据拷贝操作辅助类
 */
public class SyncDataHelper {

    /**
     * 备份由父应用调用
     */
    public static Bundle backupGameData(Context mContext, Bundle data) {
        Bundle bundle = new Bundle();
        // The timestamped name keeps repeated calls from reusing a path; the bundle stays empty
        // unless the backup leaves a directory here.
        File dest = new File(mContext.getCacheDir(), System.currentTimeMillis() + ".zip");
        dest.deleteOnExit();
        try {
            BackupUtils.backupSandbox(mContext, dest, "com.mojang.minecraftpe");
            if (dest.exists() && dest.length() > 0) {
                // A plain file at dest counts as no usable result: an empty bundle is returned,
                // and because this return comes before the timestamp below, no transfer time is
                // recorded.
                if (dest.isFile()) {
                    return bundle;
                }
                File[] files = dest.listFiles();
                if (files == null)
                    return bundle;
                // Only the three named archives go into the bundle, each under its name without
                // the .zip suffix, and other entries are ignored. Each archive is read fully into
                // memory, so the bundle grows with the data.
                for (File file : files) {
                    switch (file.getName()) {
                        case "data.zip":
                            bundle.putByteArray("data", FileUtils2.readFileBytes(file));
                            break;
                        case "SdcardData.zip":
                            bundle.putByteArray("SdcardData", FileUtils2.readFileBytes(file));
                            break;
                        case "SdcardRoot.zip":
                            bundle.putByteArray("SdcardRoot", FileUtils2.readFileBytes(file));
                            break;
                    }
                }
                // The directory is removed only after every archive has been read into memory.
                FileUtils2.deleteRecursively(dest);
            }
            // The transfer time is recorded even when the backup produced nothing, under the game's
            // package. That time is then compared with the game exit time in checkSupport.
            BoxPrefs.setDataTransferTime("com.mojang.minecraftpe");
        } catch (Exception e) {
            // On failure the bundle holds whatever archives were added before it, possibly none.
            e.printStackTrace();
        }

        return bundle;
    }

    /**
     * 检查是否支持恢复游戏
     */
    public static Bundle checkSupport(Context mContext, Bundle data, String authorities) {
        final Bundle bundle = new Bundle();
        // support starts false, so every skipped branch or failed check reports the game as
        // unsupported.
        bundle.putBoolean("support", false);
        PackageInfo packageInfo = null;
        if (AppUtils.isPackageInstalled("com.mojang.minecraftpe")) {
            final PackageQuery packageQuery = new PackageQuery(mContext);
            try {
                packageInfo = packageQuery.getPackageInfo("com.mojang.minecraftpe", 0x0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // packageInfo stays null when the game is not installed or the lookup throws, which leaves
        // support false.
        if (packageInfo != null) {
            String pkgName = data.getString("pkg_name");
            int versionCode = data.getInt("version_code");
            long lastTransferTime = BoxPrefs.getDataTransferTime(pkgName);
            // All three must hold: the same package name, the same version code, and the last
            // transfer for that package earlier than the last game exit. Example: a transfer at
            // 1000 and an exit at 2000 gives support; a transfer at 2500 after that exit does not,
            // so data is offered only after a newer game session.
            if (TextUtils.equals(packageInfo.packageName, pkgName) && versionCode == packageInfo.versionCode
                    && lastTransferTime < BoxPrefs.getExitGameTime()) {
                bundle.putBoolean("support", true);
                // restore_name carries this app's label, and auth echoes the authority passed in,
                // the value restoreGameData takes as its authorities argument.
                bundle.putString("restore_name", mContext.getPackageManager()
                        .getApplicationLabel(mContext.getApplicationInfo()).toString());
                bundle.putLong("last_exit_game_time", BoxPrefs.getExitGameTime());
                bundle.putString("auth", authorities);
            }
        }
        return bundle;
    }

    /**
     * 查询支持该游戏的APP ContentProvider
     */
    public static List<Bundle> querySupportingApps(Context mContext, String pkgName, int versionCode) {
        List<Bundle> list = new ArrayList<>();
        String curPkgName = mContext.getPackageName();

        int lastDot = curPkgName.lastIndexOf(".");
        final String authCode = curPkgName.substring(0, lastDot);

        // GET_PROVIDERS is required here, or info.providers would be null for every package.
        List<PackageInfo> thirdPartyPackages = PackageUtils.getThirdPartyPackages(mContext, PackageManager.GET_PROVIDERS);
        for (PackageInfo info : thirdPartyPackages) {
            if (TextUtils.equals(info.packageName, curPkgName))
                continue;
            ProviderInfo[] infos = info.providers;
            if (infos == null || infos.length == 0)
                continue;

            for (ProviderInfo provider : infos) {
                // Providers are matched by an authority ending in the OutputSyncDataProvider
                // simple name, so renaming that class changes which apps are found.
                if (!provider.authority.endsWith(OutputSyncDataProvider.class.getSimpleName()))
                    continue;

                Bundle request = new Bundle();
                request.putString("pkg_name", pkgName);
                request.putInt("version_code", versionCode);
                request.putString("action", "action_check");
                try {
                    // The method name is sent as the call method, as its argument and under action
                    // in the extras. A reply is kept only when it reports support true, so the
                    // list holds only compatible sources and may be empty.
                    final Bundle bundle = mContext.getContentResolver().call
                            (Uri.parse("content://" + provider.authority), "action_check", "action_check", request);
                    if (bundle != null && bundle.getBoolean("support", false)) {
                        list.add(bundle);
                    }
                } catch (Exception e) {
                    // A failing provider is skipped so the remaining providers and packages are
                    // still queried.
                    e.printStackTrace();
                }
            }
        }
        return list;
    }

    /**
     * 恢复到当前应用
     */
    public static void restoreGameData(final Context mContext, String authorities) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("action", "action_get_data");
            bundle.putString("pkg_name", mContext.getPackageName());
            // This app's package name goes with the request; a null result means nothing is
            // restored.
            Bundle result = mContext.getContentResolver().call(Uri.parse("content://" + authorities), "action_get_data", "action_get_data", bundle);
            if (result != null) {

                byte[] data = result.getByteArray("data");
                byte[] sdcard_data = result.getByteArray("SdcardData");
                byte[] sdcard_root = result.getByteArray("SdcardRoot");

                // All three archives are extracted into the same sandbox data path of the game,
                // each first written to a fixed cache file name, so a later restore overwrites
                // these files.
                if (data != null) { // data目录备份
                    File mainZip = new File(mContext.getCacheDir(), "data.zip");
                    FileUtils2.writeBytesToFile(data, mainZip);
                    try {
                        String destPath = AppUtils.getSandboxDataPath("com.mojang.minecraftpe");
                        // Extraction happens only when every entry stays inside destPath;
                        // otherwise this archive is skipped without any report.
                        if (zipEntriesWithin(mainZip, destPath))
                            BackupUtils.extractZip(destPath, mainZip.getAbsolutePath());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // deleteOnExit removes the file only when the VM terminates normally, so until
                    // then the copy stays in the cache directory.
                    mainZip.deleteOnExit();
                }

                if (sdcard_data != null) {
                    File dataZip = new File(mContext.getCacheDir(), "SdcardData.zip");
                    FileUtils2.writeBytesToFile(sdcard_data, dataZip);
                    try {
                        String destPath = AppUtils.getSandboxDataPath("com.mojang.minecraftpe");
                        if (zipEntriesWithin(dataZip, destPath))
                            BackupUtils.extractZip(destPath, dataZip.getAbsolutePath());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    dataZip.deleteOnExit();
                }

                if (sdcard_root != null) {
                    File rootZip = new File(mContext.getCacheDir(), "SdcardRoot.zip");
                    FileUtils2.writeBytesToFile(sdcard_root, rootZip);
                    try {
                        String destPath = AppUtils.getSandboxDataPath("com.mojang.minecraftpe");
                        if (zipEntriesWithin(rootZip, destPath))
                            BackupUtils.extractZip(destPath, rootZip.getAbsolutePath());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    rootZip.deleteOnExit();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The base and each target are canonicalized, which resolves .. segments and symbolic links,
     * before they are compared. The trailing separator on basePrefix stops a sibling such as
     * /data/game2 from passing as inside /data/game. Example: with base /data/game, entry ../x
     * resolves to /data/x and returns false, while saves/a resolves to /data/game/saves/a and
     * passes. An archive with no entries returns true.
     */
    private static boolean zipEntriesWithin(File zip, String destPath) throws IOException {
        File base = new File(destPath).getCanonicalFile();
        String basePrefix = base.getPath().endsWith(File.separator) ? base.getPath() : base.getPath() + File.separator;
        ZipFile zipFile = new ZipFile(zip);
        try {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                File target = new File(base, entries.nextElement().getName()).getCanonicalFile();
                if (!target.equals(base) && !target.getPath().startsWith(basePrefix))
                    return false;
            }
        } finally {
            // Closing in finally releases the archive on an early false return and when
            // getCanonicalFile throws.
            zipFile.close();
        }
        return true;
    }
}
