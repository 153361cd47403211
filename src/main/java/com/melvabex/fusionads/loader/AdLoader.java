/*
 * Runs one ad load for a source. It checks the network and the placement policy, turns each slot
 * config into a RequestTask through newRequestTask, posts every task on the shared loader thread
 * after its own getDelay, and blocks the caller for up to 20 s. A DelayChecker, rerun on that
 * thread whenever a task reports or a wait deadline comes, walks the tasks in slot order and
 * releases the caller once enough ads arrived or no task is left pending. collectAds then takes up
 * to the requested number of ads, and onAdsLoaded or onLoadFailed reports the outcome.
 */
package com.melvabex.fusionads.loader;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

import com.ixtatec.assistant.AdBlacklist;
import com.ixtatec.assistant.AdEventLogger;
import com.ixtatec.assistant.AdFormatLoader;
import com.ixtatec.assistant.AdFormatLoader.AdInteractionListener;
import com.ixtatec.assistant.AdFormatLoader.AdLoadListener;
import com.ixtatec.assistant.AdPageConfig;
import com.ixtatec.assistant.AdPageConfig.AdSlotConfig;
import com.ixtatec.assistant.Logger;
import com.melvabex.fusionads.AdException;
import com.melvabex.fusionads.formats.AdItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

abstract class AdLoader {
    int source;

    /**
     * Every task and checker run is posted here, so they execute one at a time on the loader
     * thread; calling loadAds on that same thread would block the queue it waits on until the 20 s
     * limit.
     */
    private Handler handler = new Handler(LoaderThread.getInstance().getLooper());
    private AdPageConfig policy;
    private Context context;
    private com.melvabex.fusionads.AdLoader config;

    AdLoader(Context context, int source, AdPageConfig policy, com.melvabex.fusionads.AdLoader config) {
        this.policy = policy;
        this.context = context;
        this.config = config;
        this.source = source;
        this.policy = policy;
    }

    /**
     * Each task gets the checker before it is posted, because its load callbacks pass that checker
     * to triggerCheck. The checker itself is not posted here and first runs when some task
     * reports, so an empty task list waits the full 20 s.
     */
    private DelayChecker scheduleRequests(List<RequestTask> requests, long startTime, int exceptedCount) {
        DelayChecker result = new DelayChecker(requests, startTime, exceptedCount);
        for (RequestTask request : requests) {
            request.checker = result;
            handler.postDelayed(request, request.getDelay);
        }

        return result;

    }

    /**
     * Blocks until the checker releases or 20 s pass, then walks tasks in slot order. Example:
     * with exceptedCount 2 and tasks A (ad), B (error), C (ad), D (ad), ads is [A, C] and errors
     * gets B; D is dropped, and tasks still pending add nothing.
     */
    private List<AdItem> collectAds(List<RequestTask> requests, DelayChecker result, int exceptedCount, List<AdException> errors) {
        List<AdItem> ads = new ArrayList<>();
        result.awaitDone();
        for (RequestTask request : requests) {
            if (ads.size() < exceptedCount && request.ad != null) {
                // Wraps request.ad in place, so the task's item and the returned item are one
                // object, now carrying the config's callback.
                AdItem item = new AdItem.Builder(request.ad)
                        .addListener(config.getCallback())
                        .build();
                ads.add(item);
            } else if (request.error != null) {
                errors.add(request.error);
            }
        }

        return ads;
    }

    /**
     * Removing first keeps at most one checker run queued; a delay of zero or less runs it as soon
     * as the thread is free.
     */
    private void triggerCheck(DelayChecker result, long delay) {
        Logger.info("ad_sdk", "-------triggerCheck post wait delay:" + delay);
        handler.removeCallbacks(result);
        if (delay > 0) {
            handler.postDelayed(result, delay);
        } else {
            handler.post(result);
        }
    }

    /**
     * Drops tasks still waiting for their getDelay and marks every listed task cancelled, so later
     * callbacks still store results but no longer wake the checker.
     */
    private void clearRequests(List<RequestTask> requests) {
        Logger.info("ad_sdk",  "clearRequests");
        for (RequestTask request : requests) {
            handler.removeCallbacks(request);
            request.cancel();
        }
    }

    private RequestTask createRequest(AdPageConfig policy, AdSlotConfig config) throws AdException {
        return newRequestTask(policy, config);
    }

    private void notifyError(List<AdException> errors, long startTime) {
        onLoadFailed(errors, startTime);
    }

    private void notifySuccess(List<AdItem> ads, long startTime) {
        onAdsLoaded(ads, startTime);
    }

    protected abstract RequestTask newRequestTask(AdPageConfig policy, AdSlotConfig config);

    /**
     * Preconditions are checked in order, each failing with its own AdException: no network
     * (10000), then a null policy, an empty slot list or a disabled policy (all 20000).
     */
    public List<AdItem> loadAds(int exceptedCount) throws AdException {
        List<AdException> errors = new ArrayList<>();
        long startTime = SystemClock.elapsedRealtime();
        Logger.info("ad_sdk", "-------loadAds:exceptedCount:" + exceptedCount);
        try {
            if (!AdBlacklist.isNetworkAvailable(context)) {
                Logger.info("ad_sdk", "ERROR_CODE_NETWORK_MESSAGE");
                throw new AdException("network err", 10000);
            }

            if (policy == null) {
                Logger.info("ad_sdk", "ERROR_CODE_POLICY_NULL_MESSAGE");
                throw new AdException("placement policy null", 20000);
            }

            List<AdSlotConfig> configs = policy.getAdSlots();

            if (configs == null || configs.isEmpty()) {
                Logger.info("ad_sdk", "ERROR_CODE_POLICY_NULL_MESSAGE");
                throw new AdException("placement policy null", 20000);
            }

            if (!policy.isEnabled()) {
                Logger.info("ad_sdk", "ERROR_CODE_POLICY_DISABLE_MESSAGE");
                throw new AdException("placement policy disable", 20000);
            }

            List<RequestTask> requests = new ArrayList<>();
            for (int i = 0; i < configs.size(); i++) {
                AdSlotConfig config = configs.get(i);
                config.setShowCount(configs.size());
                config.setCacheCount(i);
                RequestTask request = createRequest(policy, config);
                if (request != null) {
                    requests.add(request);
                }

            }

            DelayChecker result = scheduleRequests(requests, startTime, exceptedCount);
            List<AdItem> ads = collectAds(requests, result, exceptedCount, errors);

            // No fill is thrown even when some tasks failed; their errors are already in the list
            // and reach onLoadFailed with it.
            if (ads == null || ads.size() <= 0) {
                Logger.info("ad_sdk",  "no fill");
                throw new AdException("no fill");
            }

            notifySuccess(ads, startTime);

            return ads;

        } catch (AdException e) {
            // Only AdException is caught: it is added after any per-task errors, onLoadFailed
            // runs, and the same exception is rethrown. Other exceptions skip onLoadFailed.
            errors.add(e);
            Logger.info("ad_sdk", e.getMessage());
            notifyError(errors, startTime);
            throw e;
        }
    }

    protected abstract void onAdsLoaded(List<AdItem> ads, long startTime);

    protected abstract void onLoadFailed(List<AdException> errors, long startTime);


    private class DelayChecker implements Runnable {

        List<RequestTask> requests = new ArrayList<>();

        long startTime;

        /**
         * Ads still needed, starting at exceptedCount and counted down across runs; with 0 or
         * less, the first ad found ends the wait.
         */
        int remaining = 0;

        CountDownLatch doneLatch = new CountDownLatch(1);

        DelayChecker(List<RequestTask> requests, long startTime, int exceptedCount) {
            this.requests.addAll(requests);
            this.startTime = startTime;
            this.remaining = exceptedCount;
        }

        public void awaitDone() {
            try {
                // The boolean result is ignored, so after 20 s the caller goes on with whatever
                // tasks have finished.
                doneLatch.await(20000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
        }

        /**
         * A finished task either ends the wait, when it brought an ad and remaining falls to zero,
         * or is removed. The first unfinished task is started at once if still waiting its
         * getDelay, and gets a deadline of its start plus waitDelay minus getDelay, relative to
         * load start: getDelay 1000, waitDelay 3000, started at 1000 ms gives 3000 ms. A task past
         * its deadline is removed and the walk goes on; otherwise a recheck is queued for the time
         * left and later tasks wait.
         */
        boolean checkReady() {
            long curTime = SystemClock.elapsedRealtime();
            Logger.info("ad_sdk", "checkDelay:" + (curTime - startTime));

            Iterator<RequestTask> iterator = requests.iterator();
            while (iterator.hasNext()) {
                RequestTask task = iterator.next();
                if (task.hasResult()) {
                    // Example with exceptedCount 2: the first task with an ad brings remaining to
                    // 1 and is removed; the next brings it to 0 and returns true.
                    if (task.ad != null && --remaining <= 0) {
                        Logger.info("ad_sdk", "checkDelay: return " + task.tag);
                        return true;
                    }

                    Logger.info("ad_sdk", "checkDelay: request reult == null remove request " + task.tag);
                    iterator.remove();
                } else {
                    if (!task.started) {
                        Logger.info("ad_sdk", "checkDelay: request be post now! " + task.tag);
                        handler.removeCallbacks(task);
                        handler.post(task);
                    }

                    long trigTime = (task.started ? task.startTime : curTime) - startTime;
                    Logger.info("ad_sdk", "checkDelay: 相对触发时间: " + trigTime + ":" + task.tag);
                    long waitTime = trigTime + (task.waitDelay - task.getDelay);

                    Logger.info("ad_sdk", "checkDelay: 相对等待时间: " + waitTime + ":" + task.tag);

                    if (curTime - startTime >= waitTime) {
                        iterator.remove();
                        continue;
                    }

                    if (!task.cancelled) {
                        Logger.info("ad_sdk", "checkDelay: triggerCheck: waitTime - elapsed " + (waitTime - (curTime - startTime)) + ":" + task.tag);
                        triggerCheck(this, waitTime - (curTime - startTime));
                    }

                    break;
                }
            }
            // True only when every task has produced a result or a result has been consumed. Tasks
            // whose deadline passed are removed from the list, so they do not keep this false.
            return requests.isEmpty();
        }

        @Override
        public void run() {
            // When ready, queued checks are removed and the tasks still listed are cancelled
            // before the caller is released; otherwise checkReady has queued the next check unless
            // that task was cancelled.
            boolean ready = checkReady();
            if (ready) {
                Logger.info("ad_sdk", "checkDelay ok.");
                handler.removeCallbacks(this);
                clearRequests(requests);
                doneLatch.countDown();
            }
        }
    }

    /**
     * One slot's load, with ttl in minutes. request, extras, tag and cacheKey are not set by this
     * constructor; run calls request.loadAd, so request must be assigned before the task runs.
     */
    class RequestTask implements Runnable {

        Context context;

        int source;
        AdFormatLoader request;
        long getDelay;
        long waitDelay;
        long ttl;

        Bundle extras;

        String tag;

        private boolean cancelled = false;

        private boolean started = false;
        private long startTime;

        String cacheKey;

        private AdException error;

        private AdItem ad;

        private DelayChecker checker;

        RequestTask(Context context, int source, long getDelay, long waitDelay, long ttl) {
            Logger.info("ad_sdk", "adRequest " + "source:" + source + " getDelay:" + getDelay + " waitDelay:" + waitDelay + " ttl:" + ttl);
            this.context = context;
            this.waitDelay = waitDelay;
            this.getDelay = getDelay;
            this.source = source;
            this.ttl = ttl;
        }

        private AdLoadListener<AdItem> listener = new AdLoadListener<AdItem>() {
            // Records the error for hasResult and collectAds, reports it with the time since this
            // task started, and wakes the checker at once unless cancelled.
            @Override
            public void onAdFailed(Bundle extra, AdException e) {
                Logger.info("ad_sdk", "request onError. isCanceled:" + cancelled + " exception:" + e.getMessage());
                error = e;
                AdEventLogger.reportLoadError(source, e.errorCode, e.getMessage(), config.getSlotId(), SystemClock.elapsedRealtime() - startTime, tag);
                if (!cancelled) {
                    triggerCheck(checker, 0);
                }
            }

            @Override
            public void onAdLoaded(Bundle extra, AdItem nativeAd) {
                Logger.info("ad_sdk", "request response. iscanceled:" + cancelled + " source:" + source + " ad:" + (nativeAd == null || TextUtils.isEmpty(nativeAd.getAdId()) ? "null" : nativeAd.getAdId()));
                if (nativeAd != null) {
                    int priority = extra.getInt("key_priority");
                    int vadSize = extra.getInt("key_vadsize");
                    // Edits the loaded item in place: its source becomes the config's slot id and
                    // its cacheKey becomes this task's tag; absent bundle keys give priority and
                    // vadSize 0.
                    AdItem.Builder builder = new AdItem.Builder(nativeAd)
                            .setTtlMinutes(ttl)
                            .setSource(config.getSlotId())
                            .setCacheKey(tag)
                            .setPriority(priority)
                            .setVadSize(vadSize)
                            .setPolicy(policy);

                    ad = builder.build();

                    AdEventLogger.logLoadResult(SystemClock.elapsedRealtime() - startTime, nativeAd);

                    // Stored under cacheKey so a later task with the same key can take it in run
                    // instead of loading again; this happens even for a cancelled task.
                    if (!TextUtils.isEmpty(cacheKey)) {
                        Logger.debug("ad_sdk",  "Cache Ad:" + cacheKey);
                        AdCache.getInstance().put(cacheKey, ad);
                    }

                    if (!cancelled) {
                        triggerCheck(checker, 0);
                    }
                } else {
                    // A null item is handled as a failure with code 30000.
                    onAdFailed(extra, new AdException("null ad object", 30000));
                }
            }
        };

        /**
         * Forwards the platform's show and click events to this task's own item, not the one
         * passed in, and does nothing before an ad is set.
         */
        private AdInteractionListener<AdItem> callback = new AdInteractionListener<AdItem>() {
            @Override
            public void onAdShown(AdItem adItem) {
                if (ad != null) {
                    ad.markShown();
                }
            }

            @Override
            public void onAdClicked(AdItem adItem) {
                if (ad != null) {
                    ad.markClicked();
                }
            }
        };

        boolean hasResult() {
            return ad != null || error != null;
        }

        void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            Logger.info("ad_sdk",  "get delay triggerd. getDelay=" + getDelay + " waitDelay:" + waitDelay + " cacheKey:" + cacheKey);
            // The checker may post a task early while its delayed post is still queued; started
            // makes only the first run do anything.
            if (!started) {
                started = true;
                startTime = SystemClock.elapsedRealtime();
                if (!TextUtils.isEmpty(cacheKey)) {
                    AdItem item = AdCache.getInstance().get(cacheKey);

                    // AdCache.get already drops expired items, so a hit here is within its TTL and
                    // no network load is made.
                    if (item != null) {
                        Logger.debug("ad_sdk",  "loaded from cache：" + cacheKey);
                        ad = item;
                        triggerCheck(checker, 0);
                        return;
                    }
                }
                request.loadAd(context, extras, listener, callback);
            }
        }
    }

}
