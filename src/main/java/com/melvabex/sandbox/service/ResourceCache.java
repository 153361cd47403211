/*
 * Caches styled attributes per package, resource id and attribute array, creating a package
 * Context through the host Context on first use. init creates one process-wide instance and
 * getInstance returns it, or null before init. obtainAttributes does every lookup and fill while
 * holding the instance lock.
 */
package com.melvabex.sandbox.service;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.SparseArray;

import java.util.HashMap;
import java.util.WeakHashMap;

public final class ResourceCache {
    private static ResourceCache instance = null;

    private final Context context;
    private final Configuration configuration;
    /**
     * A WeakHashMap may drop a package's entry once its name String is no longer strongly
     * reachable. After that the package context is created again on the next request.
     */
    private final WeakHashMap<String, PackageResources> packageCaches;

    public ResourceCache(Context context) {
        this.context = context;
        this.packageCaches = new WeakHashMap<>();
        this.configuration = new Configuration();
    }

    public static ResourceCache getInstance() {
        return instance;
    }

    public static void init(Context context) {
        if (instance == null) {
            instance = new ResourceCache(context);
        }
    }

    /**
     * Returns the cached entry when present; otherwise it builds one with obtainStyledAttributes
     * and stores it. Returns null when the package cannot be found or the resource is missing.
     */
    public CachedAttributes obtainAttributes(String packageName, int resId, int[] attrs) {
        synchronized (this) {
            HashMap<int[], CachedAttributes> attributeCache = null;
            PackageResources res = packageCaches.get(packageName);
            if (res != null) {
                attributeCache = res.attributeCache.get(resId);
                if (attributeCache != null) {
                    // int[] keys in a HashMap compare by identity. Only the very same array
                    // instance hits; an equal but separate array misses and adds a new entry.
                    CachedAttributes cachedAttributes = attributeCache.get(attrs);
                    if (cachedAttributes != null) {
                        return cachedAttributes;
                    }
                }
            } else {
                Context packageContext;
                try {
                    packageContext = context.createPackageContext(packageName, 0);
                } catch (PackageManager.NameNotFoundException ignored) {
                    return null;
                }
                if (packageContext == null) {
                    return null;
                }
                res = new PackageResources(packageContext);
                packageCaches.put(packageName, res);
            }
            // A package that was just created, or a resId seen for the first time, gets its empty
            // per-resource map here before the attributes are filled.
            if (attributeCache == null) {
                attributeCache = new HashMap<>();
                res.attributeCache.put(resId, attributeCache);
            }
            CachedAttributes cachedAttributes = null;
            try {
                // Every caller that later hits this entry receives the same TypedArray instance.
                cachedAttributes = new CachedAttributes(res.context, res.context.obtainStyledAttributes(resId, attrs));
                attributeCache.put(attrs, cachedAttributes);
            } catch (Resources.NotFoundException ignored) {
            }
            return cachedAttributes;
        }
    }

    public static final class CachedAttributes {
        public final Context context;
        public final TypedArray typedArray;

        public CachedAttributes(Context context, TypedArray typedArray) {
            this.context = context;
            this.typedArray = typedArray;
        }
    }

    public static final class PackageResources {
        public final Context context;
        private final SparseArray<HashMap<int[], CachedAttributes>> attributeCache;

        public PackageResources(Context context) {
            this.context = context;
            this.attributeCache = new SparseArray<>();
        }
    }
}
