/*
 * Settings for one ad page: a name, priority and enabled flag, load, cache, retry and refresh
 * counts, per-format switches and timeouts, and a list of AdSlotConfig slots. Each slot carries an
 * ad type, placement id, delay and timeout in milliseconds. createDefault builds an enabled page
 * at priority -1 with five sample slots, one per format. Everything else is plain getters and
 * setters with no checks, so any int, including a negative one, is stored as given.
 */
package com.ixtatec.assistant;

import java.util.ArrayList;
import java.util.List;

public class AdPageConfig {
    // 页面基本配置
    private String pageName;
    private int priority;
    /**
     * Defaults to false for a plain new object; only createDefault turns it on.
     */
    private boolean enabled;
    private boolean autoLoad;
    /**
     * Held as given; nothing in this class updates it when a load happens.
     */
    private long lastLoadTime;

    // 加载控制
    private int loadCount;           // 单次加载广告数量
    private int preloadCount;        // 预加载数量
    private int cacheSize;           // 缓存大小
    private int retryCount;          // 重试次数
    /**
     * Changed only through setFailCount; this class does no counting.
     */
    private int failCount;           // 失败计数

    // 刷新控制
    private int refreshCount;        // 刷新次数
    private int interval;         // 刷新间隔

    // 广告位配置
    private int adCount;             // 广告数量

    // 横幅广告配置
    private boolean bannerEnabled;
    private int paddingTop;

    // 原生广告配置
    private boolean nativeEnabled;
    private int nativeCount;

    // 插屏广告配置
    private boolean interstitialEnabled;
    private int interstitialTimeout;

    // 激励视频配置
    private int rewardTimeout;
    private int rewardCount;

    // 开屏广告配置
    private int splashTimeout;
    private int splashCount;

    // 视频广告配置
    private int videoTimeout;

    /**
     * Starts as a mutable empty ArrayList, so getAdSlots().add works until setAdSlots swaps in
     * another list, which may be null or immutable.
     */
    private List<AdSlotConfig> adSlots;

    public AdPageConfig() {
        adSlots = new ArrayList<>();
    }

    /**
     * Only the priority is set; enabled stays false and the slot list stays empty.
     */
    public static AdPageConfig createWithPriority(int priority) {
        AdPageConfig config = new AdPageConfig();
        config.setPriority(priority);
        return config;
    }

    /**
     * One ad slot. adType is a bare int code: the factories use 6, 3, 5, 7 and 8 for banner,
     * native, interstitial, rewarded video and splash. The time fields are in milliseconds.
     */
    public static class AdSlotConfig {
        private int adType;
        private String placementId;
        /**
         * How long the slot waits before loading; the sample factories use 0, 0, 2000, 4000 and
         * 6000.
         */
        private long delayMillis;
        /**
         * The load time limit; the sample factories go up from 4000 to 10000 in steps of 2000.
         */
        private long timeoutMillis;

        private String fallbackId;
        private int loadLimit;
        private String name;
        private int weight;
        private int maxRetry;
        private String description;
        private String url;
        private int cacheCount;
        private int showCount;

        public int getAdType() { return adType;}
        public void setAdType(int adType) {  this.adType = adType;}

        public String getPlacementId() { return placementId;}
        public void setPlacementId(String placementId) {this.placementId = placementId;}

        public long getDelayMillis() {return delayMillis;}
        public void setDelayMillis(long delayMillis) {this.delayMillis = delayMillis;}

        public long getTimeoutMillis() { return timeoutMillis;}
        public void setTimeoutMillis(long timeoutMillis) { this.timeoutMillis = timeoutMillis;}

        public String getFallbackId() {return fallbackId;}
        public void setFallbackId(String fallbackId) {this.fallbackId = fallbackId;}

        public String getName() {return name;}
        public void setName(String name) {this.name = name;}

        public int getWeight() {return weight;}
        public void setWeight(int weight) { this.weight = weight;}

        public String getDescription() { return description;}
        public void setDescription(String description) {this.description = description;}

        public String getUrl() { return url;}
        public void setUrl(String url) { this.url = url;}

        public int getCacheCount() { return cacheCount;}
        public void setCacheCount(int cacheCount) {  this.cacheCount = cacheCount;}

        public int getShowCount() { return showCount;}
        public void setShowCount(int showCount) { this.showCount = showCount;}

        public int getLoadLimit() { return loadLimit;}
        public void setLoadLimit(int loadLimit) {  this.loadLimit = loadLimit;}

        public int getMaxRetry() { return maxRetry;}
        public void setMaxRetry(int maxRetry) { this.maxRetry = maxRetry;}

        public static AdSlotConfig createTestBanner() {
            AdSlotConfig slot = new AdSlotConfig();
            slot.setAdType(6);
            slot.setPlacementId("ca-app-pub-3940256099942544/2247696110");
            slot.setDelayMillis(0);
            slot.setTimeoutMillis(4000);
            return slot;
        }

        public static AdSlotConfig createTestNative() {
            AdSlotConfig slot = new AdSlotConfig();
            slot.setAdType(3);
            slot.setPlacementId("YOUR_PLACEMENT_ID");
            slot.setDelayMillis(0);
            slot.setTimeoutMillis(4000);
            return slot;
        }

        public static AdSlotConfig createTestInterstitial() {
            AdSlotConfig slot = new AdSlotConfig();
            slot.setAdType(5);
            slot.setPlacementId("ca-app-pub-3940256099942544/1033173712");
            slot.setDelayMillis(2000);
            slot.setTimeoutMillis(6000);
            return slot;
        }

        public static AdSlotConfig createTestRewardedVideo() {
            AdSlotConfig slot = new AdSlotConfig();
            slot.setAdType(7);
            slot.setPlacementId("ca-app-pub-3940256099942544/1033173712");
            slot.setDelayMillis(4000);
            slot.setTimeoutMillis(8000);
            return slot;
        }

        /**
         * Sets no placement id, so getPlacementId returns null for this slot.
         */
        public static AdSlotConfig createTestSplash() {
            AdSlotConfig slot = new AdSlotConfig();
            slot.setAdType(8);
            slot.setDelayMillis(6000);
            slot.setTimeoutMillis(10000);
            return slot;
        }
    }

    /**
     * Slots are added in this order: banner, native, interstitial, rewarded video, splash; index 0
     * is the banner. Counts and timeouts stay 0, and the per-format switches such as bannerEnabled
     * stay false.
     */
    public static AdPageConfig createDefault() {
        AdPageConfig defaultPageConfig = new AdPageConfig();
        defaultPageConfig.setEnabled(true);
        // -1 sits below any priority of 0 or more.
        defaultPageConfig.setPriority(-1);
        // Set explicitly to 0, the same value the field already holds by default.
        defaultPageConfig.setLastLoadTime(0);

        defaultPageConfig.getAdSlots().add(AdSlotConfig.createTestBanner());
        defaultPageConfig.getAdSlots().add(AdSlotConfig.createTestNative());
        defaultPageConfig.getAdSlots().add(AdSlotConfig.createTestInterstitial());
        defaultPageConfig.getAdSlots().add(AdSlotConfig.createTestRewardedVideo());
        defaultPageConfig.getAdSlots().add(AdSlotConfig.createTestSplash());

        return defaultPageConfig;
    }

    public int getLoadCount() { return loadCount;}
    public void setLoadCount(int loadCount) {this.loadCount = loadCount;}

    public void setLastLoadTime(long lastLoadTime) { this.lastLoadTime = lastLoadTime;}
    public void setPageName(String pageName) { this.pageName = pageName;}
    public List<AdSlotConfig> getAdSlots() { return adSlots;}
    /**
     * No copy is made; later changes to the caller's list show up here, and null is accepted.
     */
    public void setAdSlots(List<AdSlotConfig> adSlots) {this.adSlots = adSlots;}
    public void setEnabled(boolean enabled) { this.enabled = enabled;}
    public int getFailCount() { return failCount;}
    public void setFailCount(int failCount) {this.failCount = failCount;}
    public void setAutoLoad(boolean autoLoad) {this.autoLoad = autoLoad;}
    public int getPriority() {return priority;}
    public void setPriority(int priority) {this.priority = priority;}
    public void setBannerEnabled(boolean bannerEnabled) {this.bannerEnabled = bannerEnabled;}
    public void setNativeEnabled(boolean nativeEnabled) {this.nativeEnabled = nativeEnabled;}
    public boolean isEnabled() {return enabled;}
    public long getLastLoadTime() {return lastLoadTime;}
    public void setSplashTimeout(int splashTimeout) {this.splashTimeout = splashTimeout;}
    public void setInterstitialEnabled(boolean interstitialEnabled) {this.interstitialEnabled = interstitialEnabled;}
    public void setVideoTimeout(int videoTimeout) {this.videoTimeout = videoTimeout;}
    public void setSplashCount(int splashCount) {this.splashCount = splashCount;}
    public int getSplashTimeout() {return splashTimeout;}
    public void setRetryCount(int retryCount) { this.retryCount = retryCount;}
    public int getVideoTimeout() { return videoTimeout;}
    public void setAdCount(int adCount) { this.adCount = adCount;}
    public int getSplashCount() { return splashCount;}
    /**
     * Stored as given; the unit is not fixed here.
     */
    public void setInterval(int interval) {this.interval = interval;}
    public int getRetryCount() {return retryCount;}
    public void setPreloadCount(int preloadCount) { this.preloadCount = preloadCount;}
    public int getCacheSize() {return cacheSize;}
    public void setRefreshCount(int refreshCount) {this.refreshCount = refreshCount;}
    public String getPageName() {return pageName;}
    public void setPaddingTop(int paddingTop) {this.paddingTop = paddingTop;}
    public void setNativeCount(int nativeCount) {this.nativeCount = nativeCount;}
    /**
     * Defaults to false; createDefault does not set it.
     */
    public boolean isAutoLoad() {return autoLoad;}
    public int getAdCount() {return adCount;}
    public void setInterstitialTimeout(int interstitialTimeout) {this.interstitialTimeout = interstitialTimeout;}
    public int getInterval() { return interval;}
    public void setRewardTimeout(int rewardTimeout) { this.rewardTimeout = rewardTimeout;}
    public int getPreloadCount() { return preloadCount;}
    public void setRewardCount(int rewardCount) {this.rewardCount = rewardCount;}
    public int getRefreshCount() {return refreshCount;}
    public boolean isBannerEnabled() {return bannerEnabled;}
    public int getPaddingTop() {return paddingTop;}
    public boolean isNativeEnabled() { return nativeEnabled;}
    public int getNativeCount() {return nativeCount;}
    public boolean isInterstitialEnabled() {return interstitialEnabled;}
    public int getInterstitialTimeout() {return interstitialTimeout;}
    public int getRewardTimeout() { return rewardTimeout;}
    public int getRewardCount() {return rewardCount;}
}
