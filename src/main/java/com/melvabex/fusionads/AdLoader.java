/*
 * Loads native ads for one slot on a background executor and hands the result or the error to a
 * listener on the main thread. The Builder fills in a private instance, and loadAsync then runs
 * loadAds, which refreshes policy, loads, caches and optionally preloads images. After that it
 * checks an absolute deadline before posting. Ads are delivered only while the lifecycle state is
 * 0. A non-empty delivery records the load time and saves the slot interval through
 * LoadIntervalStore. release clears the listener, so posts that are still queued deliver nothing.
 */
package com.melvabex.fusionads;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import com.ixtatec.assistant.AdEventLogger;
import com.ixtatec.assistant.AdManager;
import com.ixtatec.assistant.AdPageConfig;
import com.ixtatec.assistant.AdPolicyManager;
import com.ixtatec.assistant.ForegroundAdCallback;
import com.ixtatec.assistant.Logger;
import com.ixtatec.assistant.TaskExecutors;
import com.melvabex.fusionads.formats.AdItem;
import com.melvabex.fusionads.loader.AdCache;
import com.melvabex.fusionads.loader.ImagePreloader;
import com.melvabex.fusionads.loader.NativeAdLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public class AdLoader {

    private static final String TAG = AdLoader.class.getSimpleName();

    private Context context;
    private int slotId;
    /**
     * Number of ads requested from NativeAdLoader; it stays 1 unless setAdCount changes it.
     */
    private int adCount = 1;
    /**
     * Absolute deadline on the elapsedRealtime clock, fixed when setTimeout is called rather than
     * when loading starts; 0 means no deadline.
     */
    private long timeoutAt;
    /**
     * Written on the main thread after a non-empty delivery and passed to the show event log.
     */
    private long lastLoadTime;
    private boolean preloadCache = false;
    private Handler mainHandler;

    private AdLoadCallback listener;
    private AdEventListener callback;


    private AdLoader() {

    }

    /**
     * Errors are posted whatever the foreground state, unlike ads; the listener is read when the
     * runnable runs, so a release before then drops the error.
     */
    private void postError(final AdException error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdFailed(error);
                }
            }
        });
    }

    /**
     * Gates ad delivery together with the lifecycle state in isAppForeground.
     */
    private boolean postEnabled = true;

    private void postAds(final List<AdItem> ads) {
        // Foreground is sampled on the calling worker thread, before posting; if the app is in the
        // background the ads are dropped with no error callback.
        final boolean appForeground = isAppForeground();
        if (appForeground) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        Logger.debug(TAG, "-------postOnAdLoaded");
                        listener.onAdLoaded(ads);
                        // Empty or null lists still reach onAdLoaded, but they record no load
                        // time, interval or show event.
                        if (ads != null && ads.size() > 0) {
                            lastLoadTime = SystemClock.elapsedRealtime();
                            LoadIntervalStore.getInstance(AdManager.getAppContext()).saveInterval(slotId, System.currentTimeMillis());
                            AdEventLogger.logShowForBiz(ads.get(0), lastLoadTime);
                        }
                    }
                }
            });
        } else {
            Logger.debug(TAG, "-------postOnAdLoaded cancel post ad to App, app onAppBackground!!!");
        }
    }

    private boolean isLoadTimeout() {
        boolean isTimeout = false;
        // With a deadline of 13000 and a clock of 13500 this reports a timeout; at 12900 it does
        // not.
        if (timeoutAt == 0L) {
            Logger.debug(TAG, "-------isLoadTimeout NO_NEED_TIME_OUT");
        } else if (SystemClock.elapsedRealtime() > timeoutAt) {
            isTimeout = true;
        }
        return isTimeout;
    }


    private boolean isAppForeground() {
        Logger.debug(TAG, "-------isAppForeground " + ForegroundAdCallback.lifecycleState);
        // Only lifecycle state 0 counts as foreground.
        if (ForegroundAdCallback.lifecycleState == 0 && postEnabled) {
            return true;
        } else {
            return false;
        }
    }


    private List<AdItem> loadAds() throws AdException {
        AdPolicyManager.getInstance(context).refreshPolicy();
        AdPageConfig config = AdPolicyManager.getInstance(context).getAdPage(slotId);
        List<AdItem> result = new NativeAdLoader(context, config, this).load(adCount);
        // Results are cached before the deadline check, so ads that arrive late are still kept in
        // AdCache for the slot.
        AdCache.getInstance().putSourceAds(getSlotId(), result);
        if (preloadCache) {
            // Image preloading gets a 5000 ms limit.
            ImagePreloader.preload(context, result, 5000L);
        }
        return result;
    }

    public AdEventListener getCallback() {
        return callback;
    }

    public int getSlotId() {
        return slotId;
    }

    public Future<List<AdItem>> loadAsync() {
        // The Future returns this list, which stays empty if loadAds throws AdException.
        final List<AdItem> ads = new ArrayList<>();
        return TaskExecutors.getExecutor().submit(new Callable<List<AdItem>>() {
            @Override
            public List<AdItem> call() {
                List<AdItem> result = ads;
                try {
                    // onLoadEnd runs in the finally block, so each onLoadStart is matched whether
                    // loading succeeds or throws.
                    MountHook.onLoadStart(slotId);

                    result = loadAds();
                    ads.addAll(result);
                    Logger.debug(TAG, "--------load ad over,ads size:" + ads.size());
                    // This is the time relative to the deadline: it is negative while time
                    // remains, e.g. -500 means 500 ms left. With no deadline it equals the raw
                    // clock value.
                    long time = SystemClock.elapsedRealtime() - timeoutAt;
                    if (!isLoadTimeout()) {
                        Logger.debug(TAG, "-------load is postOnAdLoaded: time" + time);
                        postAds(ads);
                    } else {
                        postError(new AdException("load is timeout, be cache it. loadAd: Timeout" + time + ",post cancel!"));
                        Logger.debug(TAG, "-------load is timeout, be cache it. loadAd: Timeout" + time + ",post cancel!");
                    }
                } catch (AdException e) {
                    postError(e);
                } finally {
                    MountHook.onLoadEnd(slotId);
                }
                return result;
            }
        });
    }


    /**
     * The loader is not cancelled; a running task still finishes and caches, but its posts find a
     * null listener.
     */
    public void release() {
        listener = null;
        callback = null;
    }

    public static class Builder {
        private final AdLoader loader;

        public Builder(Context context, int slotId) {
            loader = new AdLoader();
            loader.context = context;
            loader.slotId = slotId;
            loader.mainHandler = new Handler(context.getMainLooper());
        }

        public Builder setAdCount(int count) {
            loader.adCount = count;
            return this;
        }

        /**
         * The argument is a delay, turned into a deadline here; setTimeout(3000) called when the
         * clock reads 10000 gives a deadline of 13000.
         */
        public Builder setTimeout(long timeoutAt) {
            Logger.debug(TAG, "-------ad load timeout set is\uff1a" + timeoutAt);
            if (timeoutAt == 0L) {
                loader.timeoutAt = 0L;
            } else {
                loader.timeoutAt = SystemClock.elapsedRealtime() + timeoutAt;
            }
            return this;
        }


        public Builder setCallback(AdEventListener callback) {
            loader.callback = callback;
            return this;
        }

        public Builder setListener(AdLoadCallback listener) {
            loader.listener = listener;
            return this;
        }

        public Builder setPreloadCache(boolean preloadCache) {
            loader.preloadCache = preloadCache;
            return this;
        }

        /**
         * Returns the single instance the Builder holds, so further setter calls on the Builder
         * still change that loader.
         */
        public AdLoader build() {
            return loader;
        }
    }

}
