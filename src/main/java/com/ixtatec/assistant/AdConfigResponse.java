/*
 * Holds one fetched ad configuration: status and retry counters, the URL it came from, per-page
 * AdPageConfig entries, a map of AdConfigEntry sources, global timeouts and preload ids. It also
 * has the absolute time after which it counts as stale. Every field is set through setters; the
 * class itself only supplies defaults and the expiry test.
 */
package com.ixtatec.assistant;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class AdConfigResponse {
    // 基本信息
    private int status = 0;
    /**
     * Written and read as a String; no URL parsing or checks happen here.
     */
    private String configUrl;
    private int pageType;
    /**
     * Held as given; isExpired does not look at it, only at expireTime.
     */
    private long lastUpdateTime;
    /**
     * An absolute epoch time in milliseconds, since isExpired compares it to
     * System.currentTimeMillis(); the default 0 makes a fresh object read as expired.
     */
    private long expireTime;
    /**
     * Starts at 0 and changes only through setRetryCount; this class never counts anything itself.
     */
    private int retryCount = 0;

    // 页面配置列表
    private List<AdPageConfig> pageConfigs = Collections.emptyList();

    // 全局超时配置
    public static class TimeoutConfig {
        private int loadTimeout;
        private int showTimeout;                      // 展示时长
        private int reloadInterval;                // 可请求间隔
        private int retryInterval;                              // 重试间隔
        private int splashInterval;                               // 启动页间隔
        private int nativeInterval;
        private int bannerInterval;

        /**
         * Five of the seven values are set: both timeouts 60*4 = 240 and the splash, native,
         * reload and retry intervals 60. bannerInterval keeps its default 0. Units are not fixed
         * here; the same numbers are stored whatever unit the reader assumes.
         */
        public static TimeoutConfig createDefault() {
            TimeoutConfig tc = new TimeoutConfig();
            tc.setLoadTimeout(60*4);
            tc.setShowTimeout(60*4);
            tc.setSplashInterval(60);
            tc.setNativeInterval(60);
            tc.setReloadInterval(60);
            tc.setRetryInterval(60);
            return tc;
        }

        public int getLoadTimeout() { return loadTimeout;}
        public void setLoadTimeout(int loadTimeout) {this.loadTimeout = loadTimeout;}
        public int getShowTimeout() {return showTimeout;}
        public void setShowTimeout(int showTimeout) { this.showTimeout = showTimeout;}
        public int getReloadInterval() { return reloadInterval;}
        public void setReloadInterval(int reloadInterval) { this.reloadInterval = reloadInterval;}
        public int getRetryInterval() { return retryInterval;}
        public void setRetryInterval(int retryInterval) { this.retryInterval = retryInterval;}
        public int getSplashInterval() {return splashInterval;}
        public void setSplashInterval(int splashInterval) {this.splashInterval = splashInterval;}
        public int getNativeInterval() { return nativeInterval;}
        public void setNativeInterval(int nativeInterval) {this.nativeInterval = nativeInterval;}
        public int getBannerInterval() {return bannerInterval;}
        public void setBannerInterval(int bannerInterval) {this.bannerInterval = bannerInterval;}
    }

    // 广告源配置
    private Map<String, AdConfigEntry> adSources;
    /**
     * Null until setTimeouts is called; TimeoutConfig.createDefault is not applied on its own.
     */
    private TimeoutConfig timeouts;
    /**
     * Null until set, unlike pageConfigs, so readers must null-check it.
     */
    private List<Integer> preloadIds;

    public int getStatus() { return status;}
    public void setStatus(int status) {this.status = status;}
    public void setLastUpdateTime(long lastUpdateTime) { this.lastUpdateTime = lastUpdateTime;}
    public void setTimeouts(TimeoutConfig timeouts) {  this.timeouts = timeouts;}
    public void setConfigUrl(String updateUrl) {this.configUrl = updateUrl;}
    public void setPreloadIds(List<Integer> preloadIds) {this.preloadIds = preloadIds;}
    public void setAdSources(Map<String, AdConfigEntry> adSources) {this.adSources = adSources;}
    public int getRetryCount() {return retryCount;}
    public void setRetryCount(int retryCount) { this.retryCount = retryCount;}
    public void setExpireTime(long expireTime) {this.expireTime = expireTime;}
    /**
     * Replaces the default Collections.emptyList(), which is immutable; adding to the list from
     * getPageConfigs before this call throws UnsupportedOperationException.
     */
    public void setPageConfigs(List<AdPageConfig> pageConfigs) { this.pageConfigs = pageConfigs;}
    public long getLastUpdateTime() {return lastUpdateTime;}
    public void setPageType(int pageType) {this.pageType = pageType;}
    public long getExpireTime() { return expireTime;}
    public int getPageType() { return pageType;}
    public List<Integer> getPreloadIds() { return preloadIds;}
    public String getConfigUrl() { return configUrl;}
    public List<AdPageConfig> getPageConfigs() { return pageConfigs;}
    public TimeoutConfig getTimeouts() { return timeouts;}
    public Map<String, AdConfigEntry> getAdSources() { return adSources;}
    /**
     * Example: with expireTime 1000 and a current time of 1001 this returns true. It stays true
     * for every expireTime at or below 0.
     */
    public boolean isExpired() { return System.currentTimeMillis() > expireTime;}
}
