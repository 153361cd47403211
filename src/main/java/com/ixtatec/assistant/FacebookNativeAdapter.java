/*
 * Loads one Facebook Audience Network native ad for the placement in the extras and converts it
 * into an AdItem for the caller. loadAd checks the placement, registers test devices taken from
 * AdManager's cache map, attaches load, click and impression listeners, then posts the actual load
 * to the main thread. Each callback builds a new AdItem from the native ad. It reads title, body,
 * call to action and images from the SDK, and reads a store package name through reflection; that
 * package also decides whether the item is typed AppInstall or Content.
 */
package com.ixtatec.assistant;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSettings;
import com.facebook.ads.ImpressionListener;
import com.facebook.ads.NativeAd;
import com.melvabex.fusionads.AdException;
import com.melvabex.fusionads.ReflectionUtil;
import com.melvabex.fusionads.formats.AdItem;
import com.melvabex.fusionads.formats.AdType;

import java.lang.reflect.Field;

public class FacebookNativeAdapter implements AdFormatLoader<AdItem> {
    public static String placementIdKey = "key_facebook_placement_id";

    private Handler mainHandler;

    public FacebookNativeAdapter() {
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * A null or empty package, which covers every reflection failure, means Content.
     */
    private AdType getAdType(NativeAd ad) {
        String storePackage = getStorePackage(ad);

        if (TextUtils.isEmpty(storePackage)) {
            return AdType.Content;
        }

        return AdType.AppInstall;
    }

    /**
     * The ad title doubles as the item's id.
     */
    private AdItem buildNativeAd(NativeAd nativeAd) {
        AdItem.Builder builder = new AdItem.Builder();
        String storePackage = getStorePackage(nativeAd);

        builder.setPlacement(4)
                .setType(getAdType(nativeAd))
                .setNativeAd(nativeAd)
                .setAdId(nativeAd.getAdTitle())
                .setTitle(nativeAd.getAdTitle())
                .setDescription(nativeAd.getAdBody())
                .setExtraData(storePackage)
                .setButtonText(nativeAd.getAdCallToAction());

        // The two image URLs are read separately, so an exception on either one is logged and the
        // item is still built without that image.
        try {
            builder.setIconUri(Uri.parse(nativeAd.getAdIcon().getUrl()));
        } catch (Exception e) {
            Logger.warn("fusionads", Log.getStackTraceString(e));
        }
        try {
            builder.setCoverUri(Uri.parse(nativeAd.getAdCoverImage().getUrl()));
        } catch (Exception e) {
            Logger.warn("fusionads", Log.getStackTraceString(e));
        }

        return builder.build();
    }

    // Reads the store package name from the SDK's internal target URI
    private static String getStorePackage(NativeAd nativeAd) {
        try {
            // Reads the instance field named l, then the field d declared on the named internal
            // class. A missing field, a wrong type or a cast failure lands in the catch and yields
            // null.
            Object nativeAdBase = ReflectionUtil.findField(nativeAd, "l").get(nativeAd);
            Field adTargetUri = ReflectionUtil.findFieldInClass("com.facebook.ads.internal.adapters.l", "d");
            Uri uri = (Uri) adTargetUri.get(nativeAdBase);
            if (uri == null) {
                return null;
            }
            // The package is the store_id query parameter; a target URI without it also gives
            // null.
            String pkg = uri.getQueryParameter("store_id");
            Logger.info("LBE-Sec", "nativeAd package name: " + pkg);
            return pkg;
        } catch (Exception ignore) {
            return null;
        }
    }

    @Override
    public void loadAd(final Context context, final Bundle extras,
                   final AdLoadListener<AdItem> loadListener,
                   final AdInteractionListener<AdItem> interactionListener) {
        final String placementId = extras.getString(placementIdKey);
        if (TextUtils.isEmpty(placementId)) {
            loadListener.onAdFailed(extras,
                    new AdException("no fb placement id", 30000));
            return;
        }

        // The ad object and its listeners are set up on the caller's thread; only the load call
        // itself is posted to the main thread.
        final NativeAd nativeAd = new NativeAd(context.getApplicationContext(), placementId);
        // Every cache entry whose value is "fb" has its key registered as a test device before the
        // load; a null or empty map registers none.
        if (AdManager.adCacheMap != null && AdManager.adCacheMap.size() != 0) {
            for (String key : AdManager.adCacheMap.keySet()) {
                if ("fb".equals(AdManager.adCacheMap.get(key))) {
                    AdSettings.addTestDevice(key);
                    Logger.warn("*******FB添加测试设备完成：", key);
                }
            }
        }
        nativeAd.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                // A null error still reports a failure with a generic message, so each onError
                // reaches the caller.
                if (adError != null) {
                    loadListener.onAdFailed(extras,
                            new AdException(adError.getErrorCode() + " "
                                    + adError.getErrorMessage(),
                                    30000));
                } else {
                    loadListener.onAdFailed(extras,
                            new AdException("fb ad error unknown reasion",
                                    30000));
                }

            }

            @Override
            public void onAdLoaded(Ad ad) {
                // The loaded ad must be this very instance; a null or different object is reported
                // as a failure.
                if (ad == null || nativeAd != ad) {
                    if (loadListener != null) {
                        loadListener.onAdFailed(extras,
                                new AdException("fb ad error unknown reasion",
                                        30000));
                    }
                } else {
                    if (loadListener != null) {
                        AdItem item = buildNativeAd(nativeAd);
                        loadListener.onAdLoaded(extras, item);
                    }
                }
            }

            @Override
            public void onAdClicked(Ad ad) {
                if (interactionListener != null) {
                    // The callback's ad is cast to NativeAd, and a fresh item is built on each
                    // click.
                    AdItem campaign = buildNativeAd((NativeAd) ad);
                    interactionListener.onAdClicked(campaign);
                }
            }
        });

        nativeAd.setImpressionListener(new ImpressionListener() {
            @Override
            public void onLoggingImpression(Ad ad) {
                if (interactionListener != null) {
                    AdItem campaign = buildNativeAd((NativeAd) ad);
                    // The SDK's impression log is what reaches the caller as the ad being shown.
                    interactionListener.onAdShown(campaign);
                }

            }
        });

        Runnable task = new Runnable() {
            @Override
            public void run() {
                // MediaCacheFlag.ALL asks the SDK to cache all of the ad's media along with it.
                nativeAd.loadAd(NativeAd.MediaCacheFlag.ALL);
            }
        };
        mainHandler.post(task);
    }
}
