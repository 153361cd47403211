/*
 * Saves the system and user package maps to the sandbox file packages_cache.ini as one marshalled
 * Parcel, and reads them back. Each map is written as a count followed by a flag and an
 * AltPackageParserCache per entry. loadCache trusts the file only when ConfigPreferences records
 * format 5 and the current release and SDK level. saveCacheAsync sets those two values after a
 * successful write and resets them after a failure, so a failed write makes the next load ignore
 * the file.
 */
package com.melvabex.sandbox.parser;

import android.os.Build;
import android.os.Parcel;
import android.text.TextUtils;

import com.ixtatec.assistant.PackageInfoResolver;
import com.melvabex.sandbox.utilities.ConfigPreferences;
import com.melvabex.sandbox.utilities.MyLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;

/**
 *
 * 功能：负责处理插件应用信息缓存
 *
 */
public class PackageCacheStore {

    /**
     * allPackages is never saved or loaded; PackageCacheManager fills it from the other two maps.
     */
    public static class CacheSnapshot {
        HashMap<String, AltPackageParserCache> systemPackages = new HashMap<>();
        HashMap<String, AltPackageParserCache> userPackages = new HashMap<>();
        HashMap<String, AltPackageParserCache> allPackages = new HashMap<>();
    }

    /*
     * 将package cache保存到 parcel 中
     */
    private void writeCacheMap(Parcel parcel, HashMap<String, AltPackageParserCache> map) {
        // Map keys are not written; loadCache keys each entry again by its packageName.
        Collection<AltPackageParserCache> values = map.values();
        parcel.writeInt(values.size());
        for (AltPackageParserCache value : values) {
            if (value == null) {
                parcel.writeInt(0);
            } else {
                parcel.writeInt(1);
                value.writeToParcel(parcel, 0);
            }
        }
    }

    /*
     * 判断缓存是否有效
     */
    private boolean isCacheValid() {
        // Both values must match. For example, an OS update that changes the stored string from
        // 11_30 to 12_31 makes loadCache return an empty snapshot, so every package is reparsed.
        String storedPkgInfo = ConfigPreferences.getInstance().getStringOrDefault("romInfo");
        return TextUtils.equals(currentRomVersion(), storedPkgInfo)
                && ConfigPreferences.getInstance().getIntOrDefault("pkgCacheFileVer") == 5;
    }

    /*
     * 返回本机的系统版本信息
     */
    private String currentRomVersion() {
        String rom = new StringBuffer()
                .append(Build.VERSION.RELEASE)
                .append("_")
                .append(Build.VERSION.SDK_INT)
                .toString();
        return rom;
    }

    /*
     * 加载 Package cache
     */
    protected CacheSnapshot loadCache() {
        CacheSnapshot snapshot = new CacheSnapshot();
        if (!isCacheValid()) {
            return snapshot;
        }

        // 处理用户Package 信息
        File file = PackageInfoResolver.getSandboxFile("packages_cache.ini");
        if (!file.exists()) {
            MyLog.i("user package cache config file not found");
            return snapshot;
        }

        Parcel parcel = Parcel.obtain();
        try {
            // The whole file is loaded into memory, and the single read must fill the buffer; a
            // short read gives up with an empty snapshot.
            byte[] buff = new byte[(int) file.length()];
            int readCount;
            try (FileInputStream fileInputStream = new FileInputStream(file)) {
                readCount = fileInputStream.read(buff);
            }
            if (readCount != buff.length) {
                MyLog.e("failed to read user package cache config");
                return snapshot;
            }
            parcel.unmarshall(buff, 0, buff.length);
            // unmarshall leaves the position at the end of the data, so it is reset before
            // reading.
            parcel.setDataPosition(0);
            int count = parcel.readInt();
            for (int i = 0; i < count; i++) {
                int flag = parcel.readInt();
                // Entries whose flag is not 1, which writeCacheMap writes for null values, carry
                // no data and are skipped.
                if (flag == 1) {
                    AltPackageParserCache cache = AltPackageParserCache.CREATOR.createFromParcel(parcel);
                    snapshot.systemPackages.put(cache.packageName, cache);
                }
            }

            count = parcel.readInt();
            for (int i = 0; i < count; i++) {
                int flag = parcel.readInt();
                if (flag == 1) {
                    AltPackageParserCache cache = AltPackageParserCache.CREATOR.createFromParcel(parcel);
                    snapshot.userPackages.put(cache.packageName, cache);
                }
            }
        } catch (Exception e) {
            MyLog.e("failed to load user package cache config");
            e.printStackTrace();
        } finally {
            parcel.recycle();
        }
        return snapshot;
    }

    /*
     * 异步保存 Package cache
     */
    protected void saveCacheAsync(final CacheSnapshot snapshot) {
        // Each call starts its own thread and returns at once; snapshot's maps are read from that
        // thread.
        new Thread() {
            @Override
            public void run() {
                super.run();

                boolean error = false;
                File file = PackageInfoResolver.getSandboxFile("packages_cache.ini");
                Parcel parcel = Parcel.obtain();
                byte[] buff = null;

                try {
                    writeCacheMap(parcel, snapshot.systemPackages);
                    writeCacheMap(parcel, snapshot.userPackages);
                    parcel.setDataPosition(0);
                    try {
                        buff = parcel.marshall();
                    } catch (OutOfMemoryError e) {
                        System.gc();
                        Thread.sleep(2);
                        error = true;
                        try {
                            buff = parcel.marshall();
                            error = false;
                        } catch (OutOfMemoryError e1) {
                        }
                    }

                } catch (Exception e) {
                    MyLog.e("failed to write package cache parcel");
                    e.printStackTrace();
                    error = true;
                } finally {
                    parcel.recycle();
                }

                // Nothing is written when marshalling failed; the error flag still decides the
                // preference values below.
                if (buff != null) {
                    try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                        fileOutputStream.write(buff);
                    } catch (IOException e) {
                        MyLog.e("failed to save package cache config");
                        e.printStackTrace();
                        error = true;
                    }
                }

                // 设置全局配置
                if (!error) {
                    ConfigPreferences.getInstance().putInt3("pkgCacheFileVer", 5);
                    ConfigPreferences.getInstance().putString3("romInfo", currentRomVersion());
                } else {
                    ConfigPreferences.getInstance().putInt3("pkgCacheFileVer", 0);
                    ConfigPreferences.getInstance().putString3("romInfo", "");
                }

            }
        }.start();
    }
}
