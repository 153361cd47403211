package com.ixtatec.assistant;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Offers ("stream" ads, type 8) from the app's own server. Made with a context, it requests
 * offers: it posts an AdRequest2 (this app and device) to {@value #OFFERS_PATH} through ApiClient
 * and hands the AdsInfo answer's offers to the callback, each as an AdOffer that reads one
 * OfferInfo.
 */
public class AdOffer {
    static final String OFFERS_PATH = "/ad/offers";

    private Context context;
    private AdFetchCallback callback;
    private OfferInfo info;

    public AdOffer(Context context) {
        this.context = context.getApplicationContext();
    }

    private AdOffer(OfferInfo info) {
        this.info = info;
    }

    public void setCallback(AdFetchCallback callback) {
        this.callback = callback;
    }

    /**
     * Requests up to count offers off the main thread; the callback runs on the main thread.
     */
    public void loadAds(final int count) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        TaskExecutors.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                JSONObject request = buildRequest(count).toJson();
                String body = request == null ? null : ApiClient.postJson(OFFERS_PATH, request.toString());
                final AdsInfo adsInfo = body == null ? null : JsonParser.fromJson(body, AdsInfo.class);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback == null) {
                            return;
                        }
                        if (adsInfo == null) {
                            callback.onError("offer request failed");
                            return;
                        }
                        List<AdOffer> offers = new ArrayList<>();
                        if (adsInfo.getOffers() != null) {
                            for (OfferInfo offerInfo : adsInfo.getOffers()) {
                                if (offerInfo != null && offers.size() < count) {
                                    offers.add(new AdOffer(offerInfo));
                                }
                            }
                        }
                        callback.onSuccess(offers);
                    }
                });
            }
        });
    }

    private AdRequest2 buildRequest(int count) {
        AdClientInfo clientInfo = new AdClientInfo();
        clientInfo.setPkgName(context.getPackageName());
        PackageInfo packageInfo = AdBlacklist.getPackageInfo(context, context.getPackageName(), 0);
        if (packageInfo != null) {
            clientInfo.setVersionCode(packageInfo.versionCode);
            clientInfo.setVersionName(packageInfo.versionName);
        }
        try {
            clientInfo.setInstallerPackageName(context.getPackageManager().getInstallerPackageName(context.getPackageName()));
        } catch (RuntimeException e) {
            // not installed through a store
        }

        AdDeviceInfo deviceInfo = GlobalConfigLoader.buildDeviceInfo(context);

        AdRequest2 request = new AdRequest2();
        request.setAdCount(count);
        request.setClientInfo(clientInfo);
        request.setDeviceInfo(deviceInfo);
        return request;
    }

    public String getTitle() {
        return info.getTitle();
    }

    public String getIconUrl() {
        return info.getIconUrl();
    }

    public String getCtaBtn() {
        return info.getCtaBtn();
    }

    public String getPkgName() {
        return info.getPkgName();
    }

    public String getReasonTitle() {
        return info.getReasonTitle();
    }

    public String getAppShortDesc() {
        return info.getAppShortDesc();
    }

    public String getBanner() {
        return info.getBanner();
    }

    public String getClickUrl() {
        return info.getClickUrl();
    }
}
