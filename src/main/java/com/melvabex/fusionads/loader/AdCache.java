/*
 * Process-wide store for loaded ads, kept two ways: by string key in a map capped at 30 entries,
 * and as one list per source. Every instance method synchronizes on the singleton. get and
 * getValidAds drop expired items and call release on them, and since those items are expired,
 * release frees them.
 */
package com.melvabex.fusionads.loader;

import com.ixtatec.assistant.Logger;
import com.melvabex.fusionads.formats.AdItem;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AdCache {

    private static volatile AdCache instance;
    /**
     * Insertion-ordered: putting a 31st distinct key drops the key inserted first, while
     * re-putting an existing key keeps its old position.
     */
    private Map<String, AdItem> adsByKey = new LinkedHashMap<String, AdItem>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, AdItem> eldest) {
            return size() > 30;
        }
    };
    private Map<Integer, List<AdItem>> adsBySource = new LinkedHashMap<Integer, List<AdItem>>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Integer, List<AdItem>> eldest) {
            // LinkedHashMap's own rule returns false, so per-source lists are never evicted by
            // size.
            return super.removeEldestEntry(eldest);
        }
    };

    private AdCache() {
    }

    public static AdCache getInstance() {
        if (instance == null) {
            synchronized (AdCache.class) {
                if (instance == null) {
                    instance = new AdCache();
                }
            }
        }
        return instance;
    }

    /**
     * A null cacheKey counts as empty, e.g. (2, null, 7) gives "27".
     */
    public static String buildKey(int source, String cacheKey, int pos) {
        return (cacheKey == null ? "" : cacheKey) + String.valueOf(source) + pos;
    }

    /**
     * Returns the stored list itself, pruned of expired items, or null if none was stored; pruning
     * goes through the list's iterator, so the stored list must support remove.
     */
    public List<AdItem> getValidAds(int source) {
        synchronized (this) {
            List<AdItem> ads = adsBySource.get(source);
            if (ads != null) {
                Iterator<AdItem> iterator = ads.iterator();
                while (iterator.hasNext()) {
                    AdItem item = iterator.next();
                    if (item.isExpired()) {
                        iterator.remove();
                        item.release();
                    }
                }
            }
            return ads;
        }
    }

    public void putSourceAds(int source, List<AdItem> items) {
        synchronized (this) {
            // Keeps the caller's list object, replacing any earlier list for the source; later
            // pruning and removeAd change that same list.
            adsBySource.put(source, items);
        }
    }

    public void removeAd(AdItem ad) {
        synchronized (this) {
            if (adsBySource.containsKey(ad.getSource())) {
                List<AdItem> items = adsBySource.get(ad.getSource());
                if (items != null) {
                    // Removes only the first occurrence; AdItem does not override equals, so this
                    // matches the same object.
                    items.remove(ad);
                }
            }
        }
    }

    public void removeByKey(String key) {
        synchronized (this) {
            adsByKey.remove(key);
            Logger.info("ad_sdk", "AdCache remove: " + key + ", size: " + adsByKey.size() + " " + adsByKey.toString());
        }
    }

    public void put(String key, AdItem item) {
        synchronized (this) {
            adsByKey.put(key, item);
            Logger.info("ad_sdk", "AdCache put: " + key + ", size: " + adsByKey.size() + " " + adsByKey.toString());
        }
    }

    public AdItem get(String key) {
        synchronized (this) {
            AdItem result = null;
            result = adsByKey.get(key);
            Logger.info("ad_sdk", "AdCache get: " + key + ", size: " + adsByKey.size() + " " + adsByKey.toString());
            if (result != null) {
                // An expired hit is removed, released and reported as a miss, so callers never get
                // an expired item from here.
                if (result.isExpired()) {
                    adsByKey.remove(key);
                    result.release();
                    result = null;
                    Logger.debug("ad_sdk", "AdCache get: " + key + " expired.");
                }
            }
            return result;
        }
    }
}
