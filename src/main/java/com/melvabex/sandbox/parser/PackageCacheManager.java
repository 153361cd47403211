/*
 * Keeps an in-memory snapshot of parsed package summaries for system and user apps, and answers
 * lookups and permission checks from it. The first getPackageCache call builds the snapshot: it
 * loads the saved maps from PackageCacheStore, lists the installed apps, reuses entries whose file
 * timestamp is unchanged, reparses the rest, and saves in the background if anything differs.
 * updateUserPackage and updateSystemPackage then replace or drop single entries, rebuild the
 * combined map and clear the per-uid permission cache; both expect getPackageCache to have built
 * the snapshot first. The snapshot is guarded by this object's monitor, and permissionCacheByUid
 * has its own lock, always taken inside the first.
 */
package com.melvabex.sandbox.parser;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.SparseArray;

import com.ixtatec.assistant.PackageSets;
import com.melvabex.sandbox.alt.client.AltClientProcess;
import com.melvabex.sandbox.hook.PackageParserBase;
import com.melvabex.sandbox.hook.PluginPackageManager;
import com.melvabex.sandbox.utilities.PackageQuery;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PackageCacheManager {


    /**
     * Passed to the parser in parsePackage and used for the PackageManager lookup in
     * updateSystemPackage.
     */
    private Context context;
    /**
     * Supplies already-parsed plugin packages through getPluginPackage; these are used in
     * preference to parsing a file from disk.
     */
    private PluginPackageManager provider;

    private PackageQuery manager;
    private PackageCacheStore store = new PackageCacheStore();

    /**
     * Filled once from PackageSets.packageEventActions; getWhitelist hands out this same mutable
     * set.
     */
    private Set<String> whitelist;

    /**
     * Maps a uid to a map from shared user id to a weakly held union of the requested permissions
     * of every cached package with that id. The garbage collector may drop these sets, and every
     * package update clears the whole structure.
     */
    private SparseArray<ArrayMap<String, WeakReference<Set<String>>>> permissionCacheByUid;

    /**
     * Stays null until the first getPackageCache call.
     */
    private PackageCacheStore.CacheSnapshot snapshot;

    /*
     *  获取 PackageInfo (type == 1) 或 ApplicationInfo (type == 2)
     */
    public static Object resolveParsedPackage(PackageManager pm, String packageName, ApplicationInfo ai, int flags, int type) {

        // Returns null when the package is unknown, has no publicSourceDir, or its path is a
        // directory or missing; a type other than 1 or 2 also yields null. The parser is created
        // with a null context.
        Object pkgInfo = null;
        if (ai == null) {
            try {
                ai = pm.getApplicationInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                return pkgInfo;
            }
        }

        if (TextUtils.isEmpty(ai.publicSourceDir))
            return pkgInfo;

        File file = new File(ai.publicSourceDir);
        if (file.isDirectory() || !file.exists())
            return pkgInfo;

        PackageParserBase parser = PackageParserBase.create(null, ai.publicSourceDir, 0, 4);
        if (type == 1) {
            pkgInfo = AltPackageParserCache.toPackageInfo(parser, flags);
        } else if (type == 2) {
            pkgInfo = AltPackageParserCache.toApplicationInfo(ai, parser, flags);
        }

        return pkgInfo;
    }

    public PackageCacheManager(PackageQuery manager, Context context, PluginPackageManager provider) {
        this.manager = manager;

        whitelist = new HashSet<>();
        permissionCacheByUid = new SparseArray<>();

        this.context = context;
        this.provider = provider;

        whitelist.addAll(PackageSets.packageEventActions);
    }


    /*
     * 解析 Package
     */
    private AltPackageParserCache parsePackage(String packageName, ApplicationInfo ai, boolean validation, PackageParserBase pkg) {
        // Uses pkg when the provider supplied one, taking the install time from that package
        // file's lastModified. Otherwise it looks up ai through manager if needed and parses
        // publicSourceDir. Every failure path returns null.
        AltPackageParserCache cache = null;
        if (pkg != null) {
            cache = AltPackageParserCache.fromParsedPackage(pkg, packageName, pkg.getPackageFile().lastModified());
        } else {
            if ((ai == null)) {
                try {
                    ai = manager.getApplicationInfo(packageName, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    return cache;
                }
            }
            if (TextUtils.isEmpty(ai.publicSourceDir))
                return cache;

            File file = new File(ai.publicSourceDir);
            if (file.isDirectory() || !file.exists())
                return cache;

            PackageParserBase parser = PackageParserBase.create(context, ai.publicSourceDir, 0, 4);
            cache = AltPackageParserCache.fromParsedPackage(parser, packageName, file.lastModified());
        }
        return cache;
    }


    /*
     * 刷新缓存
     */
    private boolean refreshCache(List<ApplicationInfo> aiList, HashMap<String, AltPackageParserCache> oldCacheList, HashMap<String, AltPackageParserCache> newCacheList, Set<String> changedPkgs, Map<String, ApplicationInfo> pkgNameToAiMap) {
        // Mutates oldCacheList, dropping entries whose source file is gone, and fills
        // newCacheList. A package whose parse fails is left out of both newCacheList and
        // pkgNameToAiMap. Example: old holds A, B and C, and aiList has A unchanged and B
        // modified. B is reparsed, so needSave becomes true, and C, never visited, makes the sizes
        // 3 and 2 differ.
        boolean needSave = false;
        for (ApplicationInfo ai : aiList) {
            if (TextUtils.isEmpty(ai.publicSourceDir)) {
                if (oldCacheList.remove(ai.packageName) != null) {
                    needSave = true;
                }
                continue;
            }

            File file = new File(ai.publicSourceDir);
            if (file.isDirectory() || !file.exists()) {
                if (oldCacheList.remove(ai.packageName) != null) {
                    needSave = true;
                }
                continue;
            }

            boolean needParse = true;
            AltPackageParserCache cache = oldCacheList.get(ai.packageName);
            // The check is equality, not ordering, so any timestamp change, even to an earlier
            // time, causes a reparse.
            if (cache != null && file.lastModified() == cache.installTime) {
                needParse = false;
            }

            if (needParse) {
                PackageParserBase pkg = provider.getPluginPackage(ai.packageName);
                cache = parsePackage(ai.packageName, ai, true, pkg);
                if (cache == null)
                    continue;

                needSave = true;
                if (changedPkgs != null) {
                    changedPkgs.add(ai.packageName);
                }
            }

            if (pkgNameToAiMap != null) {
                pkgNameToAiMap.put(ai.packageName, ai);
            }
            newCacheList.put(ai.packageName, cache);
        }

        // Catches packages present in the saved cache but absent from aiList, because the loop
        // never visits them.
        if (newCacheList.size() != oldCacheList.size()) {
            needSave = true;
        }
        return needSave;
    }

    /*
     * 获取Package cache
     */
    public Map<String, AltPackageParserCache> getPackageCache(int permissionFlag,
                                                              Map<String, ApplicationInfo> pkgNameToAiMap,
                                                              Set<String> outChangedSystemPkgs,
                                                              Set<String> outChangedUserPkgs) {
        // permissionFlag 2 selects system packages, 3 selects user packages, and any other value
        // selects all. The out-parameters are filled only on the call that builds the snapshot;
        // later calls leave them untouched.
        synchronized (this) {
            if (snapshot == null) {
                PackageCacheStore.CacheSnapshot lastSnapshot = store.loadCache();

                // 取出所有的包信息
                List<ApplicationInfo> systemAiList = manager.getSystemApplications();
                List<ApplicationInfo> userAiList = manager.getUserApplications(AltClientProcess.getVuid(), 0);

                HashMap<String, AltPackageParserCache> systemCache = new HashMap<>();
                HashMap<String, AltPackageParserCache> userCache = new HashMap<>();

                // refresh 取出来的 包信息
                boolean needSave = false;
                // Uses |= rather than || so that the user list is refreshed even when the system
                // refresh already needs a save.
                needSave |= refreshCache(systemAiList, lastSnapshot.systemPackages, systemCache, outChangedSystemPkgs, pkgNameToAiMap);
                needSave |= refreshCache(userAiList, lastSnapshot.userPackages, userCache, outChangedUserPkgs, pkgNameToAiMap);

                // 保存
                snapshot = new PackageCacheStore.CacheSnapshot();
                snapshot.systemPackages = systemCache;
                snapshot.userPackages = userCache;

                // User packages are added second, so a user package overrides a system entry with
                // the same name.
                snapshot.allPackages.putAll(systemCache);
                snapshot.allPackages.putAll(userCache);

                if (needSave) {
                    // The write runs on another thread; this call returns without waiting for it.
                    store.saveCacheAsync(snapshot);
                }
            }

            // 根据permissionFlag, 返回对应数值
            HashMap<String, AltPackageParserCache> result = null;
            if (permissionFlag == 2) {
                result = snapshot.systemPackages;
            } else if (permissionFlag == 3) {
                result = snapshot.userPackages;
            } else {
                result = snapshot.allPackages;
            }

            // 浅拷贝一份返回给调用者
            HashMap<String, AltPackageParserCache> returnMap = new HashMap<>(result);

            return returnMap;
        }
    }

    public Set<String> getWhitelist() {
        return whitelist;
    }


    /*
     * 更新User Package
     */
    public void updateUserPackage(String packageName) {
        // Only the provider's plugin package is consulted; if the provider has none, the package
        // is removed from the user map. Parsing happens before taking the lock, so readers are not
        // blocked meanwhile. These changes stay in memory and are not saved through the store.
        PackageParserBase pkg = provider.getPluginPackage(packageName);

        AltPackageParserCache cache = null;
        if (pkg != null) {
            cache = parsePackage(packageName, null, false, pkg);
        }
        synchronized (this) {
            if (cache != null) {
                snapshot.userPackages.put(packageName, cache);
            } else {
                snapshot.userPackages.remove(packageName);
            }
            // Cached permission unions may include this package's old permissions or shared id, so
            // the whole cache is dropped.
            synchronized (permissionCacheByUid) { permissionCacheByUid.clear(); }
            // The combined map is rebuilt with system packages first and user packages second, the
            // same precedence as getPackageCache.
            snapshot.allPackages.clear();
            snapshot.allPackages.putAll(snapshot.systemPackages);
            snapshot.allPackages.putAll(snapshot.userPackages);
        }
    }

    /*
     * 是否有权限
     */
    public boolean hasPermission(int uid, String permission, String packageName) {
        // Returns true if the package itself requests the permission; otherwise, when it has a
        // shared user id, checks the union of all packages with that id. Example: P and Q share id
        // s, P requests CAMERA and Q requests INTERNET, so asking for INTERNET on P returns true.
        // The uid only keys the cache, and an unknown package gives false.
        synchronized (this) {
            // 获取包中获取要求的权限列表
            Map<String, AltPackageParserCache> packageCache = getPackageCache(1, null, null, null);
            AltPackageParserCache info = packageCache.get(packageName);
            if (info == null) {
                return false;
            }

            if (info.requestedPermissions.contains(permission)) {
                return true;
            }

            // 共享数据相同的包也属于此UID
            if (!TextUtils.isEmpty(info.shareUserId)) {
                ArrayMap<String, WeakReference<Set<String>>> map;
                synchronized (permissionCacheByUid) {
                    map = permissionCacheByUid.get(uid);
                    if (map == null) {
                        map = new ArrayMap<>();
                        permissionCacheByUid.put(uid, map);
                    }
                }

                WeakReference<Set<String>> setWeakReference = map.get(info.shareUserId);
                // A cleared weak reference is treated the same as a missing entry, and the union
                // is recomputed.
                Set<String> permissions = (setWeakReference != null) ? setWeakReference.get() : null;
                if (permissions == null) {
                    permissions = new HashSet<>();
                    for (AltPackageParserCache ai : packageCache.values()) {
                        if (TextUtils.equals(ai.shareUserId, info.shareUserId))
                            permissions.addAll(ai.requestedPermissions);
                    }
                    map.put(info.shareUserId, new WeakReference<>(permissions));
                }
                if (permissions.contains(permission))
                    return true;
            }
            return false;
        }
    }

    /*
     * 更新系统包信息
     */
    public void updateSystemPackage(String packageName) {
        // Any lookup exception leaves ai null, which removes the package from the system map. The
        // package is parsed from disk, and the provider is not consulted.
        ApplicationInfo ai = null;
        try {
            ai = context.getPackageManager().getApplicationInfo(packageName, 0);
        } catch (Exception e) {

        }

        AltPackageParserCache cache = null;
        if (ai != null) {
            cache = parsePackage(packageName, ai, false, null);
        }
        synchronized (this) {
            if (cache != null) {
                snapshot.systemPackages.put(packageName, cache);
            } else {
                snapshot.systemPackages.remove(packageName);
            }
            synchronized (permissionCacheByUid) { permissionCacheByUid.clear(); }
            snapshot.allPackages.clear();
            snapshot.allPackages.putAll(snapshot.systemPackages);
            snapshot.allPackages.putAll(snapshot.userPackages);
        }
    }

    /*
     * 获得该 packageName 对应的 ShareUserId
     */
    public String getShareUserId(String packageName) {
        // Returns null both for an unknown package and for one without a shared user id.
        Map<String, AltPackageParserCache> packages = getPackageCache(1, null, null, null);
        AltPackageParserCache parserCache = packages.get(packageName);
        return parserCache == null ? null : parserCache.shareUserId;
    }

}
