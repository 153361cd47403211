/*
 * Works out once per instance which installed packages depend on which others among the providers'
 * groups, and keeps the result in the dependence_app preferences. The constructor runs
 * loadDependencies, which queries each provider's packages, drops providers whose required
 * packages are missing, and compares the resolved names with the list saved under PLATFORM_PKS. If
 * no new name appears and every resolved package has a saved set, it loads those sets and stops.
 * Otherwise it clears the preferences, tests every provider against every other provider's
 * packages, closes the graph transitively, builds a name set per package and saves the sets on a
 * background thread started from the main looper.
 */
package com.ixtatec.assistant.sandbox;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.SparseArray;

import com.melvabex.sandbox.utilities.MyLog;
import com.melvabex.sandbox.utilities.PackageQuery;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SandboxInitializer {
    /**
     * Created by the first getInstance call and kept for the process.
     */
    private static SandboxInitializer instance;
    private Context context;
    private PackageQuery packageHelper;

    /**
     * Package name to the names it depends on: loaded from preferences on a cache hit, otherwise
     * rebuilt and written out by saveTask.
     */
    private ArrayMap<String, HashSet<String>> dependencies;
    private SharedPreferences prefs;
    private Handler handler;
    /**
     * Set at the end of a successful load, so any later call returns at once.
     */
    private volatile boolean initialized = false;

    /**
     * Static and trimmed in place by loadDependencies, so removed providers stay removed for the
     * process.
     */
    private static List<PackageProvider> providers =new ArrayList<PackageProvider>();
    static {
        providers.add(new PackageProvider.FacebookProvider());
        providers.add(new PackageProvider.TwitterProvider());
        providers.add(new PackageProvider.EvernoteProvider());
        providers.add(new PackageProvider.WeChatProvider());
        providers.add(new PackageProvider.GmsProvider());
    }

    /**
     * Gains every name resolved by loadDependencies.
     */
    private static Set<String> knownPackages = new HashSet<String>();
    private static Set<String> excludedPackages =new HashSet<String>();


    /**
     * Preference key for the resolved package names, each followed by ';'.
     */
    private static final String PLATFORM_PKS="PLATFORM_PKS";

    private SandboxInitializer(Context context) {
        this.context= context;
        dependencies = new ArrayMap<String, HashSet<String>>();
        prefs = context.getSharedPreferences("dependence_app",0);
        handler = new Handler(context.getMainLooper());
        packageHelper = new PackageQuery(context);
        packageHelper.getInstalledPackages(0);
        try {
            loadDependencies();
        } catch (PackageManagerDied packageManagerDied) {
            // The failure is only logged, leaving initialized false; since only the constructor
            // calls loadDependencies, this instance does not retry.
            MyLog.e("packagemanger died" ,packageManagerDied);
        }
    }

    /**
     * The context of the first call builds the instance, and contexts passed to later calls are
     * ignored.
     */
    public synchronized static SandboxInitializer getInstance(Context context) {
        if (instance == null)
            instance = new SandboxInitializer(context);
        return instance;
    }

    private synchronized void loadDependencies() throws PackageManagerDied {
        // Repeat calls after a successful load do nothing.
        if (initialized)
            return;
        List<PackageProvider> providerRemoveArray = new ArrayList<PackageProvider>();
        Set<String> resolvedPackages = new HashSet<String>();
        for (PackageProvider provider : providers) {
            Set<String> removedPackages = new HashSet<String>();
            for (String packageName : provider.packageNames) {
                Object packageInfo = null;
                try {
                    // Fetches the info kind this provider needs, so its own matches rules can
                    // later be applied to other providers' packages.
                    packageInfo = PackageProvider.queryPackage(packageHelper, packageName, provider.type);
                    resolvedPackages.add(packageName);
                } catch (PackageManager.NameNotFoundException e) {
                    // A missing required name drops the provider and skips its remaining names, so
                    // those names are never added to resolvedPackages.
                    if (provider.isRequired(packageName)) {
                        providerRemoveArray.add(provider);
                        break;
                    } else {
                        // Optional names are collected and removed after the loop, which avoids
                        // changing packageNames while iterating over it.
                        removedPackages.add(packageName);
                    }
                } catch (RuntimeException e) {
                    // The name counts as resolved even before the retry; a retry that returns null
                    // aborts the whole load.
                    resolvedPackages.add(packageName);
                    packageInfo = PackageProvider.queryPackageSafe(packageHelper, packageName, provider.type);
                    if (packageInfo == null) {
                        throw new PackageManagerDied("packageManagerdie  type=" + provider.type + "  " + packageName, e);
                    }
                }
                if (packageInfo != null) { // PackageInfo or ApplicationInfo,
                    // both works for resolving dependencies
                    SparseArray<Object> infos = new SparseArray<Object>();
                    // Stored under the provider's own type so the pairwise step below can reuse it
                    // instead of querying again.
                    infos.put(provider.type, packageInfo);
                    provider.cache.put(packageName, infos);
                }
            }
            // E.g. FacebookProvider with its second name missing keeps only the first; GmsProvider
            // with every name missing ends empty and is dropped.
            if (!providerRemoveArray.contains(provider) && removedPackages.size() > 0) {
                provider.packageNames.removeAll(removedPackages);
                if (provider.packageNames.size() == 0)
                    providerRemoveArray.add(provider);
            }
        }
        // Removal happens after the loop because removing from providers inside its for-each would
        // throw ConcurrentModificationException.
        providers.removeAll(providerRemoveArray);

        // check if we has a new platform app, if found, flush all cache
        knownPackages.addAll(resolvedPackages);
        Set<String> lastSavedInstalled = new HashSet<String>();
        String allPlatforms =prefs.getString(PLATFORM_PKS, "");
        if (!TextUtils.isEmpty(allPlatforms)) {
            String[] pkNames = allPlatforms.split(";");
            for (String name : pkNames) {
                // Empty pieces of the saved string are skipped.
                if (TextUtils.isEmpty(name))
                    continue;
                lastSavedInstalled.add(name);
            }
        }
        // A larger resolved set must contain a new name; otherwise each name is checked. E.g.
        // saved {a,b} and resolved {a} is not new, because an uninstalled package does not count.
        boolean hasNewInstall = resolvedPackages.size() > lastSavedInstalled.size();
        if (!hasNewInstall)
            for (String installed : resolvedPackages) {
                if (!lastSavedInstalled.contains(installed)) {
                    hasNewInstall = true;
                    break;
                }
            }
        // check if all platform has cache
        if (!hasNewInstall) {
            boolean allInCache = true;
            for (String packageName : resolvedPackages) {
                HashSet<String> objectMap = new HashSet<String>();
                // Every resolved package must have its own saved set; a miss breaks out, and the
                // sets loaded so far are wiped by the clear below.
                if (prefs.contains(packageName)) {
                    objectMap.addAll(prefs.getStringSet(packageName,new HashSet<String>()));
                    dependencies.put(packageName, objectMap);
                    continue;
                } else {
                    allInCache = false;
                    break;
                }
            }
            if (allInCache) {
                // On a cache hit the resolution state is released just as after a full rebuild.
                for (PackageProvider provider : providers) {
                    provider.dependencies = null;
                    provider.cache = null;
                }
                initialized = true;
                return;
            }
        }
        // flush cache
        prefs.edit().clear().commit();
        // Saved as each name followed by ';', e.g. a;b;, in HashSet iteration order.
        StringBuilder builder = new StringBuilder();
        for (String pkName : resolvedPackages) {
            builder.append(pkName).append(";");
        }
        dependencies.clear();
        // The list is committed now, but the per-package sets only later by saveTask; if they
        // never arrive, the next load finds a missing key and rebuilds.
        prefs.edit().putString(PLATFORM_PKS, builder.toString()).commit();
        // resolve dependencies of each packages
        for (PackageProvider provider : providers) {
            // For every ordered pair of distinct providers, provider depends on dep when any of
            // provider's cached packages, fetched as dep.type, passes dep.matches.
            for (PackageProvider dep : providers) {
                if (provider == dep) {
                    continue;
                }
                for (String pkgName : provider.cache.keySet()) {
                    SparseArray<Object> array = provider.cache.get(pkgName);
                    if (array == null)
                        continue;
                    Object depPackageInfo = null;
                    // E.g. for a type-1 provider tested against GmsProvider, the package is
                    // fetched once as ApplicationInfo and stored under type 2.
                    if (array.indexOfKey(dep.type)>=0) {
                        depPackageInfo = array.get(dep.type);
                    } else {
                        try {
                            depPackageInfo = PackageProvider.queryPackage(packageHelper, pkgName, dep.type);
                        } catch (PackageManager.NameNotFoundException ex) {

                        } catch (RuntimeException e) {
                            depPackageInfo = PackageProvider.queryPackageSafe(packageHelper, pkgName, dep.type);
                            if (depPackageInfo == null) {
                                throw new PackageManagerDied("packageManagerdie  type=" + provider.type + "  " + pkgName, e);
                            }
                        }
                        // Null from a missing package is stored too, so the lookup is not
                        // repeated, and every matches here returns false for it.
                        array.put(dep.type, depPackageInfo);
                    }
                    if (dep.matches(depPackageInfo)) {
                        provider.dependencies.add(dep);
                        // One matching package is enough to record the dependency.
                        break;
                    }
                }
            }
        }

        // Automatic resolve indirect dependencies
        for (PackageProvider provider : providers) {
            if (provider.dependencies.size() == 0)
                continue;
            // Extends the direct dependencies with everything they depend on, transitively.
            addDependents(provider, provider.dependencies);
        }

        // check which apps we do not need to set dependencies to
        for (PackageProvider provider : providers) {
            for (PackageProvider dep : provider.dependencies) {
                // E.g. if provider depends on GmsProvider, all its names go in, and the provider's
                // own names are then removed.
                provider.dependentNames.addAll(dep.packageNames);
            }
            provider.dependentNames.removeAll(provider.packageNames);
            // The provider graph and query cache are not used after this point.
            provider.dependencies = null;
            provider.cache = null;
            for (String packageName : provider.packageNames) {
                // With several names, each name maps to a new set holding its sibling names plus
                // dependentNames; a single-name provider maps its name to the dependentNames set
                // object itself.
                if (provider.packageNames.size() > 1) {
                    HashSet<String> dependentNames = new HashSet<String>();
                    for (String other : provider.packageNames) {
                        if (TextUtils.equals(packageName, other))
                            continue;
                        dependentNames.add(other);
                    }

                    dependentNames.addAll(provider.dependentNames);
                    dependencies.put(packageName, dependentNames);
                } else {
                    dependencies.put(packageName, provider.dependentNames);
                }
            }
        }
        // The save runs later on the main looper, and initialized is set without waiting for it.
        handler.post(saveTask);
        initialized = true;
    }

    /**
     * Adds to provider every other provider that some member of dependents depends on directly,
     * then recurses on only the newly added ones. E.g. A depends on B, B on C, C on D: the first
     * pass adds C via B, the next adds D via C, and the one after adds nothing. Each pass only
     * looks at providers not yet in the set, so the recursion ends.
     */
    private void addDependents(PackageProvider provider, Set<PackageProvider> dependents) {
        List<PackageProvider> excluded = new LinkedList<PackageProvider>(providers);
        excluded.removeAll(provider.dependencies);
        excluded.remove(provider);
        Set<PackageProvider> added = new HashSet<PackageProvider>();
        for (PackageProvider depProvider : excluded) {
            for (PackageProvider dep : dependents) {
                if (dep.dependencies.contains(depProvider)) {
                    added.add(depProvider);
                    provider.dependencies.add(depProvider);
                    break;
                }
            }
        }
        if (added.size() > 0) {
            addDependents(provider, added);
        }
    }
 private Runnable saveTask = new Runnable() {
     @Override
     public void run() {
         // Drops any other pending post of this task before starting the write.
         handler.removeCallbacks(this);
         (new Thread(new Runnable() {
             @Override
             public void run() {
                 // Locking on the class object serializes the write with other saves and with
                 // getInstance.
                 synchronized (SandboxInitializer.class) {
                     SharedPreferences.Editor edit = prefs.edit();
                     for (Map.Entry<String, HashSet<String>> e : dependencies.entrySet()) {
                         edit.putStringSet(e.getKey(), e.getValue());
                     }
                     edit.commit();
                 }
             }
         })).start();
     }
}; ;
}
