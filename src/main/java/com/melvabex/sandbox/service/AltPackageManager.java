package com.melvabex.sandbox.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageDeleteObserver2;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.SparseArray;

import com.ixtatec.assistant.PackageSets;
import com.ixtatec.assistant.SandboxPackageManager;
import com.melvabex.sandbox.NativeUtils;
import com.melvabex.sandbox.alt.client.AltCapabilities;
import com.melvabex.sandbox.alt.client.AltClient;
import com.melvabex.sandbox.hook.PackageParserBase;
import com.melvabex.sandbox.hook.PluginPackageManager;
import com.melvabex.sandbox.parser.AltReceiverInfoCache;
import com.melvabex.sandbox.s.packageinstaller.PackageInstallInfo;
import com.melvabex.sandbox.utilities.MyLog;
import com.melvabex.sandbox.utilities.SandboxIntents;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The sandbox's package service. It keeps, per sandbox user, the packages registered into the
 * sandbox (apps installed on the device, registered from their APK, and APKs installed into the
 * sandbox), and answers package queries for them. Parsing, plugin installs and the component
 * queries are done by PluginPackageManager, which holds one parsed package per name.
 */
public class AltPackageManager extends AltPackageManager2.AltPackageManagerStub {
    private static final int CONFIG_VERSION = 1;

    private Context context;
    private AltActivityManager activityManager;
    private PluginPackageManager pluginManager;
    /** user id -> package name -> the package's state for that user. Guarded by itself. */
    private final SparseArray<Map<String, AltPackage>> packages;
    /** Users whose first start has been handled. Guarded by packages. */
    private final Set<Integer> setUpUsers;
    /** user id -> how many times that user's package list changed. Guarded by packages. */
    private final SparseArray<Integer> userVersions;
    private final List<AppChangeListener> listeners;
    /** Orders the writes of packages.ini. */
    private final Object saveLock = new Object();
    private Handler handler;

    public AltPackageManager(Context context, AltActivityManager activityManager) {
        this.context = context;
        this.activityManager = activityManager;
        this.pluginManager = PluginPackageManager.getInstance(context);
        this.packages = new SparseArray<>();
        this.setUpUsers = new HashSet<>();
        this.userVersions = new SparseArray<>();
        this.listeners = new ArrayList<>();
        loadPackages();
    }

    /**
     * Work that can wait (saving the package list, re-reading registered device apps) runs on
     * looper from here on.
     */
    public void start(Looper looper) {
        handler = new Handler(looper);
        handler.post(new Runnable() {
            @Override
            public void run() {
                reloadDevicePackages();
            }
        });
    }

    public void addPackageListener(AppChangeListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    private List<AppChangeListener> getListeners() {
        synchronized (listeners) {
            return new ArrayList<>(listeners);
        }
    }

    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
        out.flush();
    }

    /**
     * Registers an app for userId from its APK at sourcePath (an app installed on the device, run
     * from its own APK). Flag bit 1 re-reads an app that is already registered; without it that is
     * refused with -7. Returns 0 on success, -5 for a missing file, -9 for an APK that does not
     * parse or holds another package, -4 for the host's own package.
     */
    public int registerPackage(int userId, String packageName, String sourcePath, int flags) {
        if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(sourcePath) || !new File(sourcePath).isFile()) {
            MyLog.e("<AltPackageManager> registerPackage %s: no file %s", packageName, sourcePath);
            return -5;
        }
        if (pluginManager.isHostPackage(packageName)) {
            return -4;
        }
        boolean registered;
        synchronized (packages) {
            registered = getPackagesLocked(userId).containsKey(packageName);
        }
        if (registered && (flags & 1) == 0) {
            return -7;
        }
        if (!pluginManager.loadExistingPackage(packageName, sourcePath)) {
            MyLog.e("<AltPackageManager> registerPackage %s: bad package file %s", packageName, sourcePath);
            return -9;
        }

        AltPackage altPackage = new AltPackage();
        altPackage.packageName = packageName;
        altPackage.installTime = System.currentTimeMillis();
        altPackage.mockmode = pluginManager.isMockPackage(packageName);
        altPackage.stopped = true;
        boolean newForUser;
        boolean newForAll;
        synchronized (packages) {
            newForAll = getUsersForPackage(packageName).isEmpty();
            Map<String, AltPackage> userPackages = getPackagesLocked(userId);
            AltPackage old = userPackages.get(packageName);
            newForUser = old == null;
            if (old != null) {
                // Re-reading keeps what the user set on the package.
                altPackage = new AltPackage(old);
            }
            userPackages.put(packageName, altPackage);

            ApplicationInfo ai = new ApplicationInfo();
            ai.packageName = packageName;
            ai.sourceDir = sourcePath;
            ai.publicSourceDir = sourcePath;
            Map<String, ApplicationInfo> existing = new HashMap<>();
            existing.put(packageName, ai);
            pluginManager.installExistingPackages(packages, existing, Collections.singleton(packageName));
            increaseVersionLocked(userId);
        }
        savePackages();
        MyLog.i("<AltPackageManager> registered %s for user %d from %s", packageName, userId, sourcePath);

        for (AppChangeListener listener : getListeners()) {
            if (newForAll) {
                listener.onPackageInstalled(packageName);
            } else if (!newForUser) {
                listener.onPackageUpdated(packageName);
            }
            if (newForUser) {
                listener.onPackageInstalledAsUser(userId, packageName);
            }
        }
        return 0;
    }

    public String[] getPackageNamesForUser(int userId) {
        synchronized (packages) {
            Map<String, AltPackage> userPackages = packages.get(userId);
            if (userPackages == null) {
                return new String[0];
            }
            return userPackages.keySet().toArray(new String[0]);
        }
    }

    public SparseArray<List<String>> getUserPackageNames() {
        SparseArray<List<String>> result = new SparseArray<>();
        synchronized (packages) {
            for (int i = 0; i < packages.size(); i++) {
                result.put(packages.keyAt(i), new ArrayList<>(packages.valueAt(i).keySet()));
            }
        }
        return result;
    }

    public List<Integer> getUsersForPackage(String packageName) {
        List<Integer> users = new ArrayList<>();
        synchronized (packages) {
            for (int i = 0; i < packages.size(); i++) {
                if (packages.valueAt(i).containsKey(packageName)) {
                    users.add(packages.keyAt(i));
                }
            }
        }
        return users;
    }

    public boolean isPackageSandboxed(int userId, String packageName) {
        synchronized (packages) {
            Map<String, AltPackage> userPackages = packages.get(userId);
            return userPackages != null && userPackages.containsKey(packageName);
        }
    }

    private Set<String> getPackageSet(int userId) {
        synchronized (packages) {
            Map<String, AltPackage> userPackages = packages.get(userId);
            return userPackages == null ? new HashSet<String>() : new HashSet<>(userPackages.keySet());
        }
    }

    private Map<String, AltPackage> getPackagesLocked(int userId) {
        Map<String, AltPackage> userPackages = packages.get(userId);
        if (userPackages == null) {
            userPackages = new HashMap<>();
            packages.put(userId, userPackages);
        }
        return userPackages;
    }

    private void increaseVersionLocked(int userId) {
        Integer version = userVersions.get(userId);
        userVersions.put(userId, version == null ? 1 : version + 1);
    }

    public boolean isPackageBlocked(int userId, String packageName) {
        return PackageSets.blockedAppPackages.contains(packageName);
    }

    /**
     * Mock packages (those that host a mock list) run for the sandbox itself and are kept out of
     * what the user sees.
     */
    public boolean isHiddenPackage(String packageName) {
        return pluginManager.isMockPackage(packageName);
    }

    public boolean isHiddenPackage(int userId, String packageName) {
        return isPackageSandboxed(userId, packageName) && isHiddenPackage(packageName);
    }

    public boolean isPackageDisabled(String packageName) {
        return Boolean.FALSE.equals(PackageSets.packageStateMap.get(packageName));
    }

    /**
     * An action is protected when a package of the sandbox declares it as a protected broadcast.
     */
    public boolean isProtectedAction(String action) {
        if (action == null) {
            return false;
        }
        for (String packageName : pluginManager.getPluginPackageNames()) {
            PackageParserBase parser = pluginManager.getPluginPackage(packageName);
            if (parser != null && parser.getProtectedBroadcasts() != null
                    && parser.getProtectedBroadcasts().contains(action)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when the stopped state changed.
     */
    public boolean setPackageStopped(int userId, String packageName, boolean stopped) {
        synchronized (packages) {
            Map<String, AltPackage> userPackages = packages.get(userId);
            AltPackage altPackage = userPackages == null ? null : userPackages.get(packageName);
            if (altPackage == null || altPackage.stopped == stopped) {
                return false;
            }
            altPackage.stopped = stopped;
        }
        savePackages();
        return true;
    }

    /**
     * The sandbox package whose mock list holds packageName, or null.
     */
    public String findHostPackage(String packageName) {
        for (String hostPackage : pluginManager.getPluginPackageNames()) {
            if (pluginManager.isMockPackage(hostPackage)
                    && pluginManager.getMockedPackages(hostPackage).contains(packageName)) {
                return hostPackage;
            }
        }
        return null;
    }

    public AltCapabilities getCapabilities(int userId, String packageName, String processName) {
        return AltCapabilities.DEFAULT;
    }

    public int checkPackageCaller(String permName, String packageName) {
        return context.getPackageManager().checkPermission(permName, packageName);
    }

    /**
     * The package's record for userId, or null when that user does not have it.
     */
    public AltPackage getAltPackage(int userId, String packageName) {
        synchronized (packages) {
            Map<String, AltPackage> userPackages = packages.get(userId);
            return userPackages == null ? null : userPackages.get(packageName);
        }
    }

    public String getInstallerPackageName(int userId, String packageName) {
        synchronized (packages) {
            Map<String, AltPackage> userPackages = packages.get(userId);
            AltPackage altPackage = userPackages == null ? null : userPackages.get(packageName);
            return altPackage == null ? null : altPackage.installer;
        }
    }

    public AltUser getUser(int userId) {
        return new AltUser(userId);
    }

    public boolean isUserSetUp(int userId) {
        synchronized (packages) {
            return setUpUsers.contains(userId);
        }
    }

    public void setUpUser(int userId) {
        synchronized (packages) {
            if (!setUpUsers.add(userId)) {
                return;
            }
        }
        savePackages();
    }

    public ResolveInfo resolveActivity(int userId, Intent intent, int flags) {
        List<ResolveInfo> infos = queryIntentActivities(userId, null, intent, intent.resolveTypeIfNeeded(context.getContentResolver()), flags);
        return infos.isEmpty() ? null : infos.get(0);
    }

    public ResolveInfo resolveService(int userId, Intent intent, int flags) {
        List<ResolveInfo> infos = queryIntentServices(userId, null, intent, intent.resolveTypeIfNeeded(context.getContentResolver()), flags);
        return infos.isEmpty() ? null : infos.get(0);
    }

    @Override
    public boolean checkPackageRelation(String basePkg, String targetPkg) {
        if (TextUtils.equals(basePkg, targetPkg) || TextUtils.equals(basePkg, findHostPackage(targetPkg))) {
            return true;
        }
        PackageParserBase base = pluginManager.getPluginPackage(basePkg);
        PackageParserBase target = pluginManager.getPluginPackage(targetPkg);
        return base != null && target != null && !TextUtils.isEmpty(base.getSharedUserId())
                && TextUtils.equals(base.getSharedUserId(), target.getSharedUserId());
    }

    /**
     * Granted when the package requests the permission and the host holds it.
     */
    @Override
    public int checkPackagePermission(int userId, String permName, String pkgName) {
        PackageParserBase parser = pluginManager.getPluginPackage(pkgName);
        if (parser != null && parser.getRequestedPermissions() != null
                && parser.getRequestedPermissions().contains(permName)) {
            return context.getPackageManager().checkPermission(permName, context.getPackageName());
        }
        return PackageManager.PERMISSION_DENIED;
    }

    /**
     * Removes the package and its data for userId. The package itself is dropped from the sandbox
     * once no user has it.
     */
    @Override
    public void deletePackage(int userId, String packageName, IPackageDeleteObserver observer, IPackageDeleteObserver2 observer2) {
        boolean removed;
        boolean lastUser;
        synchronized (packages) {
            Map<String, AltPackage> userPackages = packages.get(userId);
            removed = userPackages != null && userPackages.remove(packageName) != null;
            lastUser = removed && getUsersForPackage(packageName).isEmpty();
            if (removed) {
                increaseVersionLocked(userId);
            }
        }
        if (removed) {
            NativeUtils.nativeRmDir(SandboxPackageManager.getUserAppDir(userId, packageName));
            if (lastUser) {
                pluginManager.uninstallPackage(packageName);
            }
            savePackages();
            MyLog.i("<AltPackageManager> deleted %s for user %d", packageName, userId);
            for (AppChangeListener listener : getListeners()) {
                listener.onPackageRemovedAsUser(userId, packageName, true);
                if (lastUser) {
                    listener.onPackageRemoved(packageName, true);
                    listener.onPackageUninstalled(packageName);
                }
            }
        }

        // 1 is DELETE_SUCCEEDED, -1 DELETE_FAILED_INTERNAL_ERROR.
        int returnCode = removed ? 1 : -1;
        try {
            if (observer != null) {
                observer.packageDeleted(packageName, returnCode);
            }
            if (observer2 != null) {
                observer2.onPackageDeleted(packageName, returnCode, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public ApplicationInfo findApplicationInfo(String packageName) {
        return pluginManager.getApplicationInfo(packageName, 0);
    }

    /**
     * The ids of the users that have packages.
     */
    @Override
    public int[] getGids() {
        synchronized (packages) {
            int[] userIds = new int[packages.size()];
            for (int i = 0; i < packages.size(); i++) {
                userIds[i] = packages.keyAt(i);
            }
            return userIds;
        }
    }

    @Override
    public ActivityInfo getActivityInfo(int userId, AltClient client, ComponentName className, int flags) {
        return isPackageSandboxed(userId, className.getPackageName()) ? pluginManager.getActivityInfo(className, flags) : null;
    }

    /**
     * How many times the user's package list has changed since the service started.
     */
    @Override
    public int getAppVersion(int userId) {
        synchronized (packages) {
            Integer version = userVersions.get(userId);
            return version == null ? 0 : version;
        }
    }

    @Override
    public ApplicationInfo getApplicationInfo2(int userId, AltClient client, String packageName, int flags) {
        return isPackageSandboxed(userId, packageName) ? pluginManager.getApplicationInfo(packageName, flags) : null;
    }

    @Override
    public List<PermissionGroupInfo> getAllPermissionGroups(int userId, AltClient client) {
        return pluginManager.getPermissionGroups(getPackageSet(userId));
    }

    @Override
    public AltDexOverride[] getDexOverrides() {
        return new AltDexOverride[0];
    }

    @Override
    public int getPackageCount() {
        Set<String> names = new HashSet<>();
        synchronized (packages) {
            for (int i = 0; i < packages.size(); i++) {
                names.addAll(packages.valueAt(i).keySet());
            }
        }
        return names.size();
    }

    @Override
    public int getPackageEnabledState(int userId, String packageName) {
        return isPackageDisabled(packageName) ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
    }

    @Override
    public List<AltReceiverInfoCache> getReceiversForPackage(int userId, String packageName) {
        List<AltReceiverInfoCache> result = new ArrayList<>();
        PackageParserBase parser = isPackageSandboxed(userId, packageName) ? pluginManager.getPluginPackage(packageName) : null;
        if (parser == null) {
            return result;
        }
        for (ActivityInfo info : parser.getReceivers()) {
            AltReceiverInfoCache cache = new AltReceiverInfoCache();
            cache.processName = info.processName;
            cache.componentName = new ComponentName(info.packageName, info.name);
            List<IntentFilter> filters = parser.getReceiverFilters(cache.componentName);
            cache.intentFilters = filters == null ? null : filters.toArray(new IntentFilter[0]);
            result.add(cache);
        }
        return result;
    }

    /**
     * The state of the parsed package (see PluginPackageManager.updatePackage), or -1 when the
     * user does not have it.
     */
    @Override
    public int getPackageStatus(int userId, String packageName) {
        PackageParserBase parser = isPackageSandboxed(userId, packageName) ? pluginManager.getPluginPackage(packageName) : null;
        return parser == null ? -1 : parser.getState();
    }

    /**
     * Sandbox packages run under the host's uid.
     */
    @Override
    public int getPackageUid(int userId, String packageName) {
        return isPackageSandboxed(userId, packageName) ? context.getApplicationInfo().uid : -1;
    }

    @Override
    public int getPackageVersion(int userId, String packageName) {
        PackageParserBase parser = isPackageSandboxed(userId, packageName) ? pluginManager.getPluginPackage(packageName) : null;
        return parser == null ? -1 : parser.getVersionCode();
    }

    @Override
    public ActivityInfo getReceiverInfo(int userId, AltClient client, ComponentName className, int flags) {
        return isPackageSandboxed(userId, className.getPackageName()) ? pluginManager.getReceiverInfo(className, flags) : null;
    }

    @Override
    public ServiceInfo getServiceInfo(int userId, AltClient client, ComponentName className, int flags) {
        return isPackageSandboxed(userId, className.getPackageName()) ? pluginManager.getServiceInfo(className, flags) : null;
    }

    /**
     * Code size is the APK, data size the user's data folder of the package.
     */
    @Override
    public void getPackageSizeInfo(int userId, String packageName, IPackageStatsObserver observer) {
        PackageStats stats = new PackageStats(packageName);
        boolean succeeded = false;
        PackageParserBase parser = isPackageSandboxed(userId, packageName) ? pluginManager.getPluginPackage(packageName) : null;
        if (parser != null) {
            stats.codeSize = parser.getPackageFile().length();
            stats.dataSize = getFolderSize(new File(SandboxPackageManager.getUserAppDir(userId, packageName)));
            succeeded = true;
        }
        try {
            if (observer != null) {
                observer.onGetStatsCompleted(stats, succeeded);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static long getFolderSize(File folder) {
        long size = 0;
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                size += file.isDirectory() ? getFolderSize(file) : file.length();
            }
        }
        return size;
    }

    @Override
    public List<ResolveInfo> queryIntentActivities(int userId, AltClient client, Intent intent, String resolvedType, int flags) {
        return pluginManager.queryIntentActivities(intent, resolvedType, flags, getPackageSet(userId));
    }

    @Override
    public List<ResolveInfo> queryIntentReceivers(int userId, AltClient client, Intent intent, String resolvedType, int flags) {
        return pluginManager.queryIntentReceivers(intent, resolvedType, flags, getPackageSet(userId));
    }

    @Override
    public List<ResolveInfo> queryIntentServices(int userId, AltClient client, Intent intent, String resolvedType, int flags) {
        return pluginManager.queryIntentServices(intent, resolvedType, flags, getPackageSet(userId));
    }

    @Override
    public List<ResolveInfo> queryIntentProviders(int userId, AltClient client, Intent intent, String resolvedType, int flags) {
        return pluginManager.queryIntentProviders(intent, resolvedType, flags, getPackageSet(userId));
    }

    @Override
    public List<PackageInfo> getInstalledPackages(int userId, AltClient client, int flags) {
        return pluginManager.getPackageInfos(flags, getPackageSet(userId));
    }

    @Override
    public List<PackageInfo> getPackagesByNames(int userId, AltClient client, String[] packageNames, int mask) {
        Set<String> names = getPackageSet(userId);
        Set<String> wanted = new HashSet<>();
        if (packageNames != null) {
            for (String name : packageNames) {
                if (names.contains(name)) {
                    wanted.add(name);
                }
            }
        }
        return pluginManager.getPackageInfos(mask, wanted);
    }

    @Override
    @SuppressWarnings("unchecked")
    public int fillPackageSlice(int userId, int flags, AltParceledListSlice output) {
        List<PackageInfo> infos = getInstalledPackages(userId, null, flags);
        output.getList().addAll(infos);
        return infos.size();
    }

    @Override
    public List<ApplicationInfo> getInstalledApplications(int userId, AltClient client, int flags) {
        return pluginManager.getApplicationInfos(flags, getPackageSet(userId));
    }

    @Override
    public boolean isPackageAvailable(int userId, String packageName) {
        return isPackageSandboxed(userId, packageName) && !isPackageDisabled(packageName);
    }

    @Override
    public ProviderInfo getProviderInfo(int userId, AltClient client, String providerName, int flags) {
        return pluginManager.resolveProviderInfo(providerName, flags, getPackageSet(userId));
    }

    @Override
    public ProviderInfo getProviderInfoForComponent(int userId, AltClient client, ComponentName className, int flags) {
        return isPackageSandboxed(userId, className.getPackageName()) ? pluginManager.getProviderInfo(className, flags) : null;
    }

    @Override
    public List<ProviderInfo> getProvidersForPackage(int userId, AltClient client, String packageName, int flags) {
        if (!isPackageSandboxed(userId, packageName)) {
            return new ArrayList<>();
        }
        return pluginManager.queryContentProviders(null, flags, Collections.singleton(packageName));
    }

    @Override
    public PermissionGroupInfo getPermissionGroupInfo(int userId, AltClient client, String permissionName) {
        return pluginManager.getPermissionGroupInfo(getPackageSet(userId), permissionName);
    }

    @Override
    public PermissionInfo getPermissionInfo(int userId, AltClient client, String permissionName) {
        return pluginManager.getPermissionInfo(getPackageSet(userId), permissionName);
    }

    /**
     * Every package of a sandbox user shares the host's uid, so the sandbox user id stands for the
     * uid here.
     */
    @Override
    public String[] getPackagesForUid(int uid) {
        return getPackageNamesForUser(uid);
    }

    /**
     * Broadcasts of protected actions are sent under a protected name (see
     * AltActivityManager.sendIntentBroadcast), so a filter holding one gets a copy that listens
     * for that name. Returns null when the filter needs no change.
     */
    @Override
    public IntentFilter getPreferredFilter(int userId, IntentFilter filter) {
        if (filter == null) {
            return null;
        }
        boolean hasProtected = false;
        for (Iterator<String> actions = filter.actionsIterator(); actions != null && actions.hasNext(); ) {
            if (isProtectedAction(actions.next())) {
                hasProtected = true;
                break;
            }
        }
        if (!hasProtected) {
            return null;
        }
        IntentFilter result = new IntentFilter(filter);
        for (Iterator<String> actions = filter.actionsIterator(); actions.hasNext(); ) {
            String action = actions.next();
            if (isProtectedAction(action)) {
                result.addAction(SandboxIntents.protectAction(action));
            }
        }
        return result;
    }

    @Override
    public List<PermissionInfo> queryPermissionsByGroup(int userId, AltClient client, String groupName) {
        return pluginManager.getPermissionsByGroup(getPackageSet(userId), groupName);
    }

    /**
     * Kept per user in the package's componentStatus: enabled true, disabled false, default
     * removed.
     */
    @Override
    public void setComponentEnabledSetting(int userId, ComponentName componentName, int newState, int flags) {
        if (componentName == null) {
            return;
        }
        synchronized (packages) {
            Map<String, AltPackage> userPackages = packages.get(userId);
            AltPackage altPackage = userPackages == null ? null : userPackages.get(componentName.getPackageName());
            if (altPackage == null) {
                return;
            }
            if (newState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                altPackage.componentStatus.put(componentName.getClassName(), true);
            } else if (newState == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
                altPackage.componentStatus.remove(componentName.getClassName());
            } else {
                altPackage.componentStatus.put(componentName.getClassName(), false);
            }
        }
        savePackages();
    }

    /**
     * Installs the APK at installInfo.packagePath into the sandbox and adds it to the user. A file
     * that is not a valid APK is refused (PluginPackageManager result -9) and nothing is added.
     */
    @Override
    public void installPackage(PackageInstallInfo installInfo) {
        if (installInfo == null) {
            return;
        }
        PluginPackageManager.InstallResult result = pluginManager.installPackage(installInfo.packagePath, installInfo.flags);
        if (result.resultCode != 0) {
            MyLog.e("<AltPackageManager> install %s failed: %d", installInfo.packagePath, result.resultCode);
            return;
        }
        AltPackage altPackage = new AltPackage();
        altPackage.packageName = result.packageName;
        altPackage.installTime = System.currentTimeMillis();
        altPackage.isPlugin = true;
        altPackage.mockmode = pluginManager.isMockPackage(result.packageName);
        altPackage.stopped = true;
        boolean newForUser;
        synchronized (packages) {
            Map<String, AltPackage> userPackages = getPackagesLocked(installInfo.userId);
            AltPackage old = userPackages.get(result.packageName);
            newForUser = old == null;
            if (old != null) {
                // An update keeps what the user set on the package.
                altPackage = new AltPackage(old);
                altPackage.isPlugin = true;
            }
            userPackages.put(result.packageName, altPackage);
            increaseVersionLocked(installInfo.userId);
        }
        savePackages();
        MyLog.i("<AltPackageManager> installed %s for user %d", result.packageName, installInfo.userId);
        for (AppChangeListener listener : getListeners()) {
            if (result.fromPackageFile) {
                listener.onPackageUpdated(result.packageName);
            } else {
                listener.onPackageInstalled(result.packageName);
            }
            if (newForUser) {
                listener.onPackageInstalledAsUser(installInfo.userId, result.packageName);
            }
        }
    }

    @Override
    public PackageInfo getPackageInfo3(int userId, AltClient client, String packageName, int flags) {
        return isPackageSandboxed(userId, packageName) ? pluginManager.getPackageInfo2(packageName, flags) : null;
    }

    /**
     * Device apps registered into the sandbox are parsed again from the device's current APK; one
     * the device no longer has is marked so by PluginPackageManager.
     */
    private void reloadDevicePackages() {
        Set<String> names = new HashSet<>();
        synchronized (packages) {
            for (int i = 0; i < packages.size(); i++) {
                for (AltPackage altPackage : packages.valueAt(i).values()) {
                    if (!altPackage.isPlugin) {
                        names.add(altPackage.packageName);
                    }
                }
            }
        }
        for (String packageName : names) {
            try {
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(packageName, 0);
                pluginManager.loadExistingPackage(packageName, ai.publicSourceDir);
            } catch (PackageManager.NameNotFoundException e) {
                pluginManager.onPhoneAppUninstalled(packageName);
            }
        }
    }

    private File getConfigFile() {
        return SandboxPackageManager.getSandboxFile("packages.ini");
    }

    /**
     * Reads packages.ini, a marshalled Parcel: version, the set-up user ids (count, ids), then the
     * user count and for each user its id, its package count and the packages in
     * AltPackage.readFromParcel's layout.
     */
    private void loadPackages() {
        File config = getConfigFile();
        if (!config.isFile()) {
            return;
        }
        Parcel parcel = Parcel.obtain();
        try {
            byte[] buffer = new byte[(int) config.length()];
            FileInputStream in = new FileInputStream(config);
            int read;
            try {
                read = in.read(buffer);
            } finally {
                in.close();
            }
            if (read != buffer.length) {
                MyLog.e("<AltPackageManager> failed to read %s", config);
                return;
            }
            parcel.unmarshall(buffer, 0, buffer.length);
            parcel.setDataPosition(0);
            int version = parcel.readInt();
            if (version > CONFIG_VERSION) {
                MyLog.w("<AltPackageManager> unsupported config version : %d", version);
                return;
            }
            synchronized (packages) {
                int userCount = parcel.readInt();
                for (int i = 0; i < userCount; i++) {
                    setUpUsers.add(parcel.readInt());
                }
                userCount = parcel.readInt();
                for (int i = 0; i < userCount; i++) {
                    int userId = parcel.readInt();
                    int count = parcel.readInt();
                    Map<String, AltPackage> userPackages = getPackagesLocked(userId);
                    for (int j = 0; j < count; j++) {
                        AltPackage altPackage = AltPackage.readFromParcel(parcel, version);
                        userPackages.put(altPackage.packageName, altPackage);
                    }
                }
            }
        } catch (Exception e) {
            MyLog.e("<AltPackageManager> failed to load %s", config);
            e.printStackTrace();
        } finally {
            parcel.recycle();
        }
    }

    private void savePackages() {
        synchronized (saveLock) {
            byte[] data;
            Parcel parcel = Parcel.obtain();
            try {
                parcel.writeInt(CONFIG_VERSION);
                synchronized (packages) {
                    parcel.writeInt(setUpUsers.size());
                    for (Integer userId : setUpUsers) {
                        parcel.writeInt(userId);
                    }
                    parcel.writeInt(packages.size());
                    for (int i = 0; i < packages.size(); i++) {
                        parcel.writeInt(packages.keyAt(i));
                        Map<String, AltPackage> userPackages = packages.valueAt(i);
                        parcel.writeInt(userPackages.size());
                        for (AltPackage altPackage : userPackages.values()) {
                            AltPackage.writePackageToParcel(altPackage, parcel);
                        }
                    }
                }
                data = parcel.marshall();
            } finally {
                parcel.recycle();
            }

            File config = getConfigFile();
            try {
                config.getParentFile().mkdirs();
                FileOutputStream out = new FileOutputStream(config);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                MyLog.e("<AltPackageManager> failed to save %s", config);
                e.printStackTrace();
            }
        }
    }
}
