/*
 * A static front door for the ad library. init wires up the app context, channel, start counters,
 * policy store, request and image loaders and foreground and screen triggers, once per process.
 * loadAd checks the stored page policy (unless told to skip), then builds and starts an AdLoader,
 * or reports failure through the listener. renderNativeAd chooses a layout from the ad's source
 * and placement, binds the ad into it and puts it in a container. The static appContext set in
 * init is shared by the later steps, so init must come first.
 */
package com.ixtatec.assistant;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;
import com.melvabex.fusionads.AdEventListener;
import com.melvabex.fusionads.AdException;
import com.melvabex.fusionads.AdLoadCallback;
import com.melvabex.fusionads.AdLoader;
import com.melvabex.fusionads.AdResources;
import com.melvabex.fusionads.DefaultAdLoadCallback;
import com.melvabex.fusionads.adview.interstitial.InsertScreenAdReceiver;
import com.melvabex.fusionads.adview.interstitial.ScreenActionReceiver;
import com.melvabex.fusionads.fanplus.AdsPackageHelper;
import com.melvabex.fusionads.formats.AdItem;
import com.melvabex.fusionads.formats.VMediaView;
import com.melvabex.fusionads.formats.VNativeBannerAdView;
import com.melvabex.fusionads.formats.VNativeCommAdView;
import com.melvabex.fusionads.loader.AdCache;
import com.melvabex.fusionads.ui.AdClickResolver;
import com.melvabex.fusionads.ui.ResolveHook;
import com.melvabex.fusionads.ui.ResolveHookFactory;
import com.melvabex.fusionads.ui.StatsResolveHook;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.ConcurrentMap;

public class AdManager {

    /**
     * Test device ids of the ad networks: each key whose value is "fb" (Facebook) or "am" (AdMob)
     * is sent as a test device. Public and mutable from anywhere; nothing in this class writes it.
     */
    public static ConcurrentMap<String, String> adCacheMap;
    /**
     * The app's channel (ConfigManager's), taken in init; every ad event carries it.
     */
    private static String channelName;
    private final static String logTag = AdManager.class.getSimpleName();
    /**
     * The application context, null until init; it also marks init as done, so a second init
     * throws.
     */
    private static Context appContext;

    /**
     * Read only inside setupAdSources during init, so it must be set before init to take effect.
     */
    public static boolean enableTestAds = false;

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Shortest form: one ad, timeout 1, a DefaultAdLoadCallback that takes the result, no event
     * callback, and the policy check on.
     */
    public static AdLoader loadAd(Context context, int pageId) {
        return loadAd(context, pageId, 1, 1, new DefaultAdLoadCallback());
    }

    /**
     * Forwards with no event callback and skipCheck false, so canLoadAd still decides.
     */
    public static AdLoader loadAd(Context context, int pageId, int adCount, long timeout, AdLoadCallback listener) {
        return loadAd(context, pageId, adCount, timeout, listener, null, false);
    }

    public static AdLoader loadAd(Context context, int pageId, int adCount, long timeout, AdLoadCallback listener,
                                  AdEventListener callback) {
        return loadAd(context, pageId, adCount, timeout, listener, callback, false);
    }

    /**
     * Throws when listener is null; otherwise every path reports back through the listener, either
     * by starting a load or by calling onAdFailed.
     */
    public static AdLoader loadAd(Context context, int pageId, int adCount, long timeout, AdLoadCallback listener,
                                  AdEventListener callback, boolean skipCheck) {
        if (listener == null) {
            throw new AdException("IAdLoadListener is null!!!");
        }

        AdLoader adLoader = null;
        // With skipCheck true the stored page policy and AdTriggerManager are bypassed and the
        // load always starts.
        boolean canLoad = skipCheck;
        if (!canLoad) {
            canLoad = canLoadAd(context, pageId);
        }
        if (canLoad) {
            // setPreloadCache(false) marks this as a load on request, not a fill of the preload
            // cache.
            AdLoader.Builder loaderBuilder = new AdLoader.Builder(context, pageId).setListener(listener)
                .setAdCount(adCount).setPreloadCache(false).setTimeout(timeout);
            if (callback != null) {
                loaderBuilder.setCallback(callback);
            }
            adLoader = loaderBuilder.build();
            // loadAsync returns at once; results reach the listener later, so the returned loader
            // is only a handle.
            adLoader.loadAsync();
            return adLoader;
        } else {
            // A refused load returns null, so callers must null-check the returned loader and rely
            // on onAdFailed.
            listener.onAdFailed(new AdException("ad can not load"));
        }
        return adLoader;
    }

    /**
     * Same as the long form with one ad, timeout 0 and no event callback; showBannerAd uses it.
     */
    public static AdLoader loadAd(Context context, int pageId, AdLoadCallback listener) {
        return loadAd(context, pageId, 1, 0, listener, null, false);
    }

    /**
     * Inflates the layout that fits the ad's source, binds the ad into it and puts it into the container.
     */
    public static VNativeCommAdView renderNativeAd(Context context, ViewGroup mediaContainer, AdItem nativeAd) {
        // Returned unbound when context, container or ad is null, and the container is then left
        // untouched.
        VNativeCommAdView nativeView = new VNativeCommAdView(context);

        if (context != null && mediaContainer != null && nativeAd != null) {
            int source = nativeAd.getSource();
            // The default layout covers any source not listed below; the branches replace it.
            ViewGroup adView = (ViewGroup) LayoutInflater.from(context).inflate(AdResources.layout.ad_layout_default, null);

            // Example: source 3 with placement 5 inflates ad_layout_type3_fullscreen, then
            // isFullScreenAd sends it through createNativeAdView, whose placement-5 branch binds
            // it like a normal native ad.
            if (source == 1) {
                adView = (ViewGroup) LayoutInflater.from(context).inflate(AdResources.layout.ad_layout_default, null);
                int placement = nativeAd.getPlacement();
                if (placement == 5) {
                    adView = (ViewGroup) LayoutInflater.from(context).inflate(AdResources.layout.ad_layout_fullscreen, null);
                }
            }else if (source == 7) {
                 adView = (ViewGroup) LayoutInflater.from(context).inflate(AdResources.layout.ad_layout_type7, null);
            } else if (source == 3) {
                adView = (ViewGroup) LayoutInflater.from(context).inflate(AdResources.layout.ad_layout_type3, null);
                int placement = nativeAd.getPlacement();
                if (placement == 5) {
                    adView = (ViewGroup) LayoutInflater.from(context).inflate(AdResources.layout.ad_layout_type3_fullscreen, null);
                }
            }else if (source == 5){
                adView = (ViewGroup) LayoutInflater.from(context).inflate(AdResources.layout.ad_layout_common, null);
            }else if (source == 16){
                adView = (ViewGroup) LayoutInflater.from(context).inflate(AdResources.layout.ad_layout_common, null);
            }else if (source == 17){
                adView = (ViewGroup) LayoutInflater.from(context).inflate(AdResources.layout.ad_layout_common, null);
            }else if (source == 19) {
                adView = (ViewGroup) LayoutInflater.from(context).inflate(AdResources.layout.ad_layout_common, null);
            }

            // Placements 5 and 7 go through createNativeAdView; all others are bound straight into
            // the inflated layout.
            if (isFullScreenAd(nativeAd)) {
                nativeView = createNativeAdView(context, nativeAd, adView);
            } else {
                nativeView = bindNativeAdViews(context, nativeAd, adView);
            }
            // Clearing first leaves only the new ad view in the container, filling it both ways.
            mediaContainer.removeAllViews();
            mediaContainer.addView(nativeView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return nativeView;
    }

    /**
     * Placement 5 binds into the given layout, and placement 7 expects getNativeAd() to be a
     * Google InterstitialAd that is shown at once. Any other placement gets an empty view.
     */
    private static VNativeCommAdView createNativeAdView(Context context, AdItem nativeAd, ViewGroup adView) {
        VNativeCommAdView nativeView  = null;

        if(nativeAd.getPlacement() == 5 && adView != null){
            nativeView = bindNativeAdViews(context,nativeAd,adView);
        }else if (nativeAd.getPlacement() == 7){
            // The cast holds only when an ad with placement 7 carries an InterstitialAd object.
            InterstitialAd ad = (InterstitialAd)nativeAd.getNativeAd();
            ad.show();
            nativeView = new VNativeCommAdView(context,ad);
        }else{
            nativeView = new VNativeCommAdView(context);
        }
        return nativeView;
    }

    /**
     * Reads what AdCache already holds for the placement; no load is started here.
     */
    public static List<AdItem> getNativeAds(int placement){
        return AdCache.getInstance().getValidAds(placement);
    }

    /**
     * Goes through the policy-checked loadAd with timeout 0. Failures are dropped and only the
     * first returned item is shown, replacing whatever the container held.
     */
    public static void showBannerAd(final Activity activity, final ViewGroup container, int pageId){
        if(activity == null || container == null) return;
        loadAd(activity, pageId, new AdLoadCallback() {
            @Override
            public void onAdFailed(AdException exception) {

            }

            @Override
            public void onAdLoaded(List<AdItem> adItems) {
                if(adItems != null && adItems.size() > 0){
                    AdItem bannerAd = adItems.get(0);
                    if(bannerAd != null){
                        VNativeBannerAdView bannerAdView = new VNativeBannerAdView(activity,bannerAd);
                        container.removeAllViews();
                        container.addView(bannerAdView);
                    }
                }
            }
        });
    }

    /**
     * synchronized so two threads cannot both pass the appContext check. appContext is set before
     * every other step because each one reads it. setupAdSources runs before checkVersionUpgrade,
     * so a version change invalidates a policy that has just been read from cache.
     */
    public synchronized static void init(Application application) {
        if (appContext != null) {
            throw new AdException("FusionAds all ready init!");
        }
        appContext = application.getApplicationContext();
        // Copied once here; later changes to ConfigManager.channel do not reach getChannel.
        channelName = ConfigManager.channel;
        AdTriggerManager.incrementAppStart(appContext);
        setupAdSources();
        checkVersionUpgrade();
        RequestQueueHolder.init(appContext);
        ImageLoaderHolder.init(appContext);
        initFanPlus (application);
        // Each ad click resolved through AdClickResolver gets a fresh StatsResolveHook for its
        // context and target.
        AdClickResolver.getInstance(appContext).setHook(new ResolveHookFactory() {
            @Override
            public ResolveHook createHook(Context context, String target) {
                return new StatsResolveHook(context, target);
            }
        });
        registerAdTriggers(application);
        // Runs after incrementAppStart and the rest of the setup.
        AdTriggerManager.recordFirstStart(appContext);

        // Last, so a missing or failing tester module cannot stop the steps above.
        initAdTester();
    }

    /**
     * Tracks whether the app is in the foreground (ads are only handed out then) and sets up the
     * insert-screen triggers: the screen going off over the app leaves a marker, and each return
     * to the foreground sends action_notify_insert_screen_ad, with task_tag 2 when it is a wake-up
     * from that screen-off, else 0.
     */
    private static void registerAdTriggers(Application application) {
        application.registerActivityLifecycleCallbacks(new ForegroundAdCallback<Void>() {
            @Override
            public void onStartShow() {
                // File.delete returns true only when the marker existed and was removed, so each
                // screen-off marker yields at most one task_tag 2.
                boolean woken = new File(appContext.getFilesDir(), "tag_app_out_screen").delete();
                // setPackage keeps the broadcast within this app.
                appContext.sendBroadcast(new Intent("action_notify_insert_screen_ad")
                        .setPackage(appContext.getPackageName()).putExtra("task_tag", woken ? 2 : 0));
            }

            @Override
            public void onStopShow(Void result) {
            }
        });
        IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        IntentFilter insertFilter = new IntentFilter("action_notify_insert_screen_ad");
        // The three-argument registerReceiver with RECEIVER_NOT_EXPORTED exists from API 33. It
        // keeps other apps' broadcasts out, while the system's screen on/off broadcasts still
        // arrive.
        if (Build.VERSION.SDK_INT >= 33) {
            appContext.registerReceiver(new ScreenActionReceiver(), screenFilter, Context.RECEIVER_NOT_EXPORTED);
            appContext.registerReceiver(new InsertScreenAdReceiver(), insertFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Registered on the application context, so the receivers last as long as the process.
            appContext.registerReceiver(new ScreenActionReceiver(), screenFilter);
            appContext.registerReceiver(new InsertScreenAdReceiver(), insertFilter);
        }
    }

    /**
     * Replaces any tracker set before; AdEventLogger holds only one.
     */
    public static void registerAdListener(EventTracker tracker){
        AdEventLogger.setTracker(tracker);
    }

    private static boolean isFullScreenAd(AdItem networkAd) {
        int placement = networkAd.getPlacement();
        return placement == 5 || placement == 7;
    }

    /**
     * Looks up each part by id in the inflated layout. A layout without one of the ids hands null
     * for that part to the VNativeCommAdView builder, and setNativeAd then fills the parts that
     * were found.
     */
    private static VNativeCommAdView bindNativeAdViews(Context context, AdItem nativeDefaultAd, ViewGroup adView) {

        ImageView adIcon = adView.findViewById(AdResources.id.ad_icon);
        TextView adTitle = adView.findViewById(AdResources.id.ad_title);
        TextView adBody = adView.findViewById(AdResources.id.ad_body);
        VMediaView adMedia = adView.findViewById(AdResources.id.ad_media);
        TextView adAction = adView.findViewById(AdResources.id.ad_cta);
        View adClose = adView.findViewById(AdResources.id.ad_close);
        TextView adCd = adView.findViewById(AdResources.id.ad_countdown);
        RelativeLayout adsImgContainer = adView.findViewById(AdResources.id.ad_image_container);
        FrameLayout fullClick = adView.findViewById(AdResources.id.ad_full_click);

        VNativeCommAdView nativeAdView = new VNativeCommAdView(context);
        nativeAdView.withContainerView(adView)
            .withIconView(adIcon)
            .withTitleView(adTitle)
            .withBodyView(adBody)
            .withMediaView(adMedia)
            .withCloseView(adClose)
            .withCountdownView(adCd)
            .withAdImageContainer(adsImgContainer)
            .withCtaView(adAction)
            .withFullClickView(fullClick);

        nativeAdView.setNativeAd(nativeDefaultAd);
        return nativeAdView;
    }

    public static String getChannel() {
        return channelName;
    }

    private static void initFanPlus(Application application){
        AdsPackageHelper.init(application);
    }

    /**
     * Refuses when no page config is stored for pageId; otherwise AdTriggerManager.shouldShowAd
     * decides from that config.
     */
    public static boolean canLoadAd(Context context, int pageId) {
        Logger.debug(logTag, "-------beforeLoadingAd pageId:" + pageId);
        AdPageConfig pageConfig = getPageConfig(context, pageId);
        if (pageConfig == null) {
            return false;
        }
        return AdTriggerManager.shouldShowAd(context, pageConfig);
    }

    public static AdPageConfig getPageConfig(Context context, int pageId) {
        return AdPolicyManager.getInstance(context).getStoredPage(pageId);
    }

    /**
     * Example: stored 12 and current 13 drops the cached policy and stores 13. The first run reads
     * 0 and does the same, and an equal or lower current version changes nothing.
     */
    private static void checkVersionUpgrade(){
        int previousVersion = AdSdkPrefs.getInstance(appContext).getInt2("versionCode", 0);
        int currentVersion = AdBlacklist.getVersion(appContext);
        if (previousVersion < currentVersion) {
            AdPolicyManager.getInstance(appContext).invalidatePolicy();
            AdSdkPrefs.getInstance(appContext).putInt2("versionCode", currentVersion);
        }
    }

    private static void setupAdSources() {
        AdPolicyManager policyManager = AdPolicyManager.getInstance(appContext);
        // Called for its effect; the returned policy is not used here.
        policyManager.getCachedPolicy();

        // Test mode swaps both the store and the fetcher, leaving the policy just read from cache
        // in place.
        if (enableTestAds) {
            policyManager.setPolicyStore(new DefaultPolicyLoader(appContext));
            policyManager.setPolicyFetcher(new TestPolicyLoader(appContext));
        }
    }

    // Initializes the optional AdTester module when it is on the classpath.
    private static void initAdTester() {
        // Looks up a static no-argument init by reflection. An exception thrown inside init
        // arrives wrapped in InvocationTargetException, so it is swallowed along with a missing
        // class or method.
        try {
            Class<?> adTesterClass = Class.forName("com.melvabex.adtester.AdTester");
            Method method = adTesterClass.getMethod("init");
            method.invoke(null);
        } catch (ClassNotFoundException|NoSuchMethodException|InvocationTargetException|IllegalAccessException e) {
            // do nothing
        }
    }
}
