/*
 * Holds one loaded ad: its display fields (icon, title, cover, description, button text), the
 * network's ad object, cache bookkeeping and its show, click and release state. Items are made
 * through Builder, whose second constructor edits an existing item in place rather than copying
 * it. markShown and markClicked each act once, drop the item from both AdCache maps and notify a
 * snapshot of the registered listeners. release frees a Facebook NativeAd only once the item was
 * shown, clicked or expired. Age is measured on elapsedRealtime from object creation against the
 * TTL.
 */
package com.melvabex.fusionads.formats;

import android.net.Uri;
import android.os.SystemClock;

import com.facebook.ads.NativeAd;
import com.ixtatec.assistant.AdEventLogger;
import com.ixtatec.assistant.AdManager;
import com.ixtatec.assistant.AdPageConfig;
import com.melvabex.fusionads.AdEventListener;
import com.melvabex.fusionads.AdRegistry;
import com.melvabex.fusionads.LoadIntervalStore;
import com.melvabex.fusionads.loader.AdCache;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public class AdItem {
    private AdType type;

    private String adId;

    private Uri iconUri;

    private String title;

    private Uri coverUri;

    private String description;

    private String buttonText;

    private Object nativeAd;

    /**
     * Filled by addListener, which ignores null, and emptied by release.
     */
    private List<AdEventListener> listeners = new CopyOnWriteArrayList<>();

    public AdPageConfig getPolicy() {
        return policy;
    }

    public void addListener(AdEventListener listener) {
        if (listener != null)
            listeners.add(listener);
    }

    private AdPageConfig policy;

    public int getPlacement() {
        return placement;
    }

    private int placement;

    private int source;//来源类型

    private String cacheKey = "";

    private int priority;

    private int vadSize;

    /**
     * Set when the AdItem object is constructed, that is when a Builder is made with no argument;
     * wrapping an existing item keeps that item's time.
     */
    private long createdTime = SystemClock.elapsedRealtime();

    /**
     * Zero unless setTtlMinutes is called, in which case isExpired turns true as soon as
     * elapsedRealtime moves past createdTime.
     */
    private long ttlMillis;

    private boolean shown;

    private boolean clicked;

    /**
     * Zero until markShown runs; markClicked subtracts it, so a click on an item never marked
     * shown logs the whole elapsedRealtime value.
     */
    private long shownTime;

    private boolean released;

    private String extraData;

    public AdType getType() {
        return type;
    }

    public String getAdId() {
        return adId;
    }

    public Uri getIconUri() {
        return iconUri;
    }

    public String getTitle() {
        return title;
    }

    public Uri getCoverUri() {
        return coverUri;
    }

    public String getDescription() {
        return description;
    }

    public String getButtonText() {
        return buttonText;
    }

    public Object getNativeAd() {
        return nativeAd;
    }

    public int getSource() {
        return source;
    }

    /**
     * Joins cacheKey, source and placement with no separator, e.g. cacheKey "hp", source 3,
     * placement 12 gives "hp312"; markShown and markClicked remove this key from AdCache's key
     * map.
     */
    public String buildKey() {
        return AdCache.buildKey(source, this.cacheKey, this.placement);
    }

    public String getExtraData() {
        return extraData;
    }

    public String getCacheKey() {
        return cacheKey;
    }

    public int getPriority() {
        return priority;
    }

    public int getVadSize() {
        return vadSize;
    }

    public boolean isExpired() {
        // Example: with a 30 minute TTL, ttlMillis is 1,800,000, so the item expires once
        // elapsedRealtime passes createdTime + 1,800,000 ms.
        return SystemClock.elapsedRealtime() > createdTime + ttlMillis;
    }

    public void release() {
        // released is set before the ad is destroyed, so a repeat call returns here and the native
        // ad is destroyed at most once.
        if (released) return;

        boolean shouldRelease = clicked || shown || isExpired();
        // An item that is still fresh and untouched is left as is and stays releasable; a later
        // call after show, click or expiry frees it.
        if (!shouldRelease)
            return;

        released = true;

        // Only a Facebook NativeAd is unregistered and destroyed here; other nativeAd types are
        // left untouched.
        if (nativeAd instanceof NativeAd) {
            ((NativeAd) nativeAd).unregisterView();
            ((NativeAd) nativeAd).destroy();
        }

        // Notifies whatever listener AdRegistry holds for this item's placement, if any, before
        // the listener list is emptied.
        NativeAdEventListener listener = AdRegistry.instance.getFormats(getPlacement());
        if (listener != null)
            listener.onNativeAdEvent(this);

        listeners.clear();
    }

    public void markShown() {
        // The shown flag makes this run once per item, so duplicate show callbacks neither relog
        // nor renotify.
        if (shown) return;
        shown = true;
        shownTime = SystemClock.elapsedRealtime();

        LoadIntervalStore instance = LoadIntervalStore.getInstance(AdManager.getAppContext());
        // Stores the current wall-clock time under this item's source, unlike the elapsedRealtime
        // values used for latency.
        instance.saveInterval(source, System.currentTimeMillis());

        AdEventLogger.logShow(this, shownTime - createdTime);

        // A shown ad is taken out of both the key map and its source list so it is not handed out
        // again.
        AdCache.getInstance().removeByKey(buildKey());
        AdCache.getInstance().removeAd(this);
        // Listeners are called on a copy taken now, so a listener added or removed during the
        // callbacks does not change this round.
        List<AdEventListener> temp = new ArrayList<>();
        temp.addAll(listeners);
        for (AdEventListener listener : temp) {
            listener.onShown(this);
        }
    }

    public void markClicked() {
        if (clicked) return;

        clicked = true;
        AdEventLogger.logClick(this, SystemClock.elapsedRealtime() - shownTime);

        AdCache.getInstance().removeByKey(buildKey());

        AdCache.getInstance().removeAd(this);

        List<AdEventListener> temp = new ArrayList<>();
        temp.addAll(listeners);
        for (AdEventListener listener : temp) {
            listener.onClicked(this);
        }
    }

    private AdItem() {
    }

    public static class Builder {
        private AdItem item;

        public Builder() {
            item = new AdItem();
        }

        /**
         * Wraps the given item without copying it; every setter then changes that item, and build
         * returns the same instance.
         */
        public Builder(AdItem item) {
            this.item = item;
        }

        public Builder setPlacement(int placement) {
            this.item.placement = placement;
            return this;
        }

        /**
         * Converts minutes to the millisecond TTL used by isExpired, e.g. 30 becomes 1,800,000.
         */
        public Builder setTtlMinutes(long minutes) {
            this.item.ttlMillis = TimeUnit.MINUTES.toMillis(minutes);
            return this;
        }

        public Builder setIconUri(Uri uri) {
            this.item.iconUri = uri;
            return this;
        }

        public Builder setPolicy(AdPageConfig policy) {
            this.item.policy = policy;
            return this;
        }

        public Builder addListener(AdEventListener listener) {
            this.item.addListener(listener);
            return this;
        }

        public Builder setType(AdType type) {
            this.item.type = type;
            return this;
        }

        public Builder setNativeAd(Object nativeAd) {
            this.item.nativeAd = nativeAd;
            return this;
        }

        public Builder setAdId(String adId) {
            this.item.adId = adId;
            return this;
        }

        /**
         * Returns the builder's one item, not a fresh copy, so a setter called after build still
         * changes the built item.
         */
        public AdItem build() {
            return item;
        }

        public Builder setSource(int source) {
            item.source = source;
            return this;
        }

        public Builder setCoverUri(Uri coverUri) {
            this.item.coverUri = coverUri;
            return this;
        }

        public Builder setTitle(String title) {
            this.item.title = title;
            return this;
        }

        public Builder setDescription(String description) {
            this.item.description = description;
            return this;
        }

        public Builder setPriority(int priority) {
            this.item.priority = priority;
            return this;
        }

        public Builder setButtonText(String buttonText) {
            this.item.buttonText = buttonText;
            return this;
        }

        public Builder setVadSize(int vadSize) {
            this.item.vadSize = vadSize;
            return this;
        }

        public Builder setCacheKey(String cacheKey) {
            this.item.cacheKey = cacheKey;
            return this;
        }

        public Builder setExtraData(String extraData) {
            this.item.extraData = extraData;
            return this;
        }

    }
}
