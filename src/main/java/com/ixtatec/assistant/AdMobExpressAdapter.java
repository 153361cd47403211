/*
 * Loads an AdMob native express banner for a caller-supplied ad unit and reports the result
 * through the loader listeners. loadAd reads the unit, width and height from the extras bundle and
 * clamps the sizes against the screen in dp. It then posts a task to the main thread that builds
 * the view, picks the AdSize and starts the request. The SDK callbacks wrap the view in an AdItem,
 * whose type and extra data come from a package name read out of the view's fields by reflection
 * and parsed from the ad HTML.
 */
package com.ixtatec.assistant;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.melvabex.fusionads.AdException;
import com.melvabex.fusionads.ReflectionUtil;
import com.melvabex.fusionads.formats.AdItem;
import com.melvabex.fusionads.formats.AdType;

import java.lang.reflect.Field;

public class AdMobExpressAdapter implements AdFormatLoader<AdItem> {
    /**
     * Bundle keys that callers fill in extras; width and height are read as dp values and default
     * to 0 when absent.
     */
    public static String expressWidthKey = "key_admob_express_width";
    public static String expressHeightKey = "key_admob_express_height";
    public static String adUnitKey = "key_admob_unit";

    /**
     * Bound to the main looper so that view creation and the load run on the UI thread, whatever
     * thread loadAd is called on.
     */
    private Handler mainHandler;

    public AdMobExpressAdapter(Context context, String key) {
        // Runs SDK setup with the given key before any load can run through this adapter.
        AdInitializer.initialize(context, key);
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void loadAd(final Context context, final Bundle extras,
                   final AdLoadListener<AdItem> loadListener,
                   final AdInteractionListener<AdItem> interactionListener) {
        final String placementId = extras.getString(adUnitKey);
        // An empty or missing unit fails synchronously on the caller's thread, before anything is
        // posted.
        if (TextUtils.isEmpty(placementId)) {
            loadListener.onAdFailed(extras,
                    new AdException("no admob placement id", 30000));
            return;
        }

        // Clamping happens on the caller's thread, before posting. A missing width stays 0, since
        // min(0, screen - 32) is 0, and the task later turns 0 into full width. Example: a 400 dp
        // request on a 360 dp wide screen becomes 328.
        final int width = clampWidth(context, extras.getInt(expressWidthKey, 0));
        final int height = clampHeight(context, extras.getInt(expressHeightKey, 0));

        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    // The view is made here, on the main thread that it belongs to.
                    //noinspection deprecation
                    final NativeExpressAdView adView = new NativeExpressAdView(context);
                    adView.setAdUnitId(placementId);
                    Logger.info("ad_sdk", "admob request: width:" + width + "height：" + height);
                    int requestWidth = width;
                    // -1 requests the full available width
                    if (width == 0 || width == -1) {
                        requestWidth = -1;
                    }
                    int requestHeight = height;
                    // A height of 0 or less, including a missing key, falls back to 80 dp.
                    if (requestHeight <= 0) {
                        requestHeight = 80;
                    }
                    AdSize adSize = new AdSize(requestWidth, requestHeight);
                    adView.setAdSize(adSize);
                    adView.setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            Logger.info("ad_sdk", "ExpressAd::onAdClosed.");
                            super.onAdClosed();
                        }

                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            super.onAdFailedToLoad(errorCode);
                            Logger.info("ad_sdk", "ExpressAd::onAdFailedToLoad " + errorCode + " width: " + width + " height:" + height);
                            // SDK failures reach the caller as an AdException with code 30000,
                            // with the SDK error code carried in the message.
                            loadListener.onAdFailed(extras,
                                    new AdException("admob ad error "
                                            + " errorCode : " + errorCode,
                                            30000));
                        }

                        @Override
                        public void onAdLoaded() {
                            Logger.info("ad_sdk", "ExpressAd::onAdLoaded width: " + width + " height:" + height);
                            // The item is built only now because the store package is read from
                            // the loaded ad's HTML.
                            AdItem item = buildExpressAd(adView);
                            loadListener.onAdLoaded(extras, item);
                        }

                        @Override
                        public void onAdOpened() {
                            Logger.info("ad_sdk", "ExpressAd::onAdOpened.");
                            super.onAdOpened();
                            // Opening the ad is reported as a click, and a fresh AdItem is built
                            // from the same view each time.
                            AdItem item = buildExpressAd(adView);
                            interactionListener.onAdClicked(item);
                        }
                    });

                    AdRequest.Builder requestBuilder = new AdRequest.Builder();
                    AdRequest request = requestBuilder.build();
                    adView.loadAd(request);
                } catch (Exception e) {
                    // Any exception while building or requesting the view becomes a load failure
                    // instead of escaping the posted task.
                    loadListener.onAdFailed(extras, new AdException(e));
                }
            }
        };
        mainHandler.post(task);
    }

    /**
     * Converts the screen width from pixels to dp with rounding; for example, 1080 px at density
     * 3.0 gives 360.
     */
    private int getDisplayWidthDp(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float widthPixels = displayMetrics.widthPixels;
        float density = displayMetrics.density;
        return Math.round(widthPixels / density);
    }

    /**
     * Caps the width at the screen width minus 32 dp; if the metrics report 0 or less, the value
     * passes through unchanged.
     */
    private int clampWidth(Context context, int width) {
        int screenWidth = getDisplayWidthDp(context);
        if (screenWidth > 0) {
            return Math.min(width, screenWidth - 32);
        }

        return width;
    }

    /**
     * getStorePackage runs twice here, once through getAdType and once for the extra data, so the
     * reflection chain is walked twice per item.
     */
    private AdItem buildExpressAd(NativeExpressAdView adView) {
        AdItem.Builder builder = new AdItem.Builder()
                .setPlacement(5)
                .setType(getAdType(adView));
        builder.setNativeAd(adView).setExtraData(getStorePackage(adView));
        return builder.build();
    }

    private int getDisplayHeightDp(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float heightPixels = displayMetrics.heightPixels;
        float density = displayMetrics.density;
        return Math.round(heightPixels / density);
    }

    /**
     * Same rule as clampWidth, applied to screen height: on a 640 dp tall screen, a 700 dp request
     * becomes 608.
     */
    private int clampHeight(Context context, int height) {
        int screenHeight = getDisplayHeightDp(context);
        if (screenHeight > 0) {
            return Math.min(height, screenHeight - 32);
        }
        return height;
    }

    /**
     * An empty package, which includes any reflection failure, marks the ad as Content; any
     * package found marks it AppInstall.
     */
    private AdType getAdType(NativeExpressAdView adView) {
        String storePackage = getStorePackage(adView);
        if (TextUtils.isEmpty(storePackage)) {
            return AdType.Content;
        }

        return AdType.AppInstall;
    }

    // Reads the ad's HTML through the SDK internals and extracts the store package name
    private String getStorePackage(NativeExpressAdView adView) {
        String targetPackage = "";
        // Each step reads a named field off the previous object. A missing field, a null value or
        // a failed cast throws, is caught below, and leaves the result as the empty string.
        try {
            Field zzaihField = ReflectionUtil.findField(adView, "zzaih");
            Object zzaih = zzaihField.get(adView);
            Field zzaweField = ReflectionUtil.findField(zzaih, "zzawe");
            Object zzawe = zzaweField.get(zzaih);
            Field zzahnField = ReflectionUtil.findField(zzawe, "zzahn");
            Object zzahn = zzahnField.get(zzawe);
            Field dField = ReflectionUtil.findField(zzahn, "d");
            Object d = dField.get(zzahn);
            Field kField = ReflectionUtil.findField(d, "k");
            Object k = kField.get(d);
            Field bField = ReflectionUtil.findField(k, "b");
            Object b = bField.get(k);
            Field cField = ReflectionUtil.findField(b, "c");
            String html = (String) cField.get(b);
            Logger.info("ps-ad", "Admob Express html : " + html);

            // A match at index 0 is handled the same as no match, so only a marker found after the
            // start counts.
            int startIndex = html.indexOf("market://details?id=");
            if (startIndex <= 0) {
                targetPackage = "";
            } else {
                // 20 is the length of the market URL prefix, so the slice starts at the package
                // name.
                String packageWithHtml = html.substring(startIndex + 20);
                Logger.info("ps-ad", "Admob Express packageWithHtml : " + packageWithHtml);
                // The character just before the first comma is dropped along with the comma.
                // Example: com.example.app",... has its comma at 16, so endIndex is 15 and the
                // result is com.example.app. With no comma, indexOf gives -1, endIndex becomes -2
                // and the result is empty.
                int endIndex = packageWithHtml.indexOf(",") - 1;
                if (endIndex <= 0) {
                    targetPackage = "";
                } else {
                    targetPackage = packageWithHtml.substring(0, endIndex);
                    Logger.info("ps-ad", "Admob Express packageName : " + targetPackage);
                }
            }
        } catch (Exception e) {
            targetPackage = "";
        }

        return targetPackage;
    }

}
