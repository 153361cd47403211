/*
 * Loads AdMob native ads and hands them to the caller as AdItem objects. The constructor starts
 * the SDK. loadAd checks the unit id, builds an AdLoader whose callbacks convert the result
 * through convertAd and notify the listeners, and posts the request to the main thread. The
 * nativeAd field is shared by those callbacks: each successful load overwrites it, and onAdOpened
 * reports whichever ad was stored last.
 */
package com.ixtatec.assistant;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.melvabex.fusionads.AdException;
import com.melvabex.fusionads.ReflectionUtil;
import com.melvabex.fusionads.formats.AdItem;
import com.melvabex.fusionads.formats.AdType;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Field;

public class NativeAdLoader implements AdFormatLoader<AdItem> {

  private static final String TAG = NativeAdLoader.class.getSimpleName();

  /**
   * Bound to the main looper so requests are issued on the main thread whatever thread calls
   * loadAd.
   */
  private Handler mainHandler;
  /**
   * Written by the load callbacks and read by onAdOpened.
   */
  private AdItem nativeAd;

  // 构造函数，对管理类初始化
  public NativeAdLoader(Context application, String adMobAppId) {
    mainHandler = new Handler(Looper.getMainLooper());
    // 初始化AdMob SDK
    AdInitializer.initialize(application, adMobAppId);
  }

  // 这里处理admob广告数据的转换
  private AdItem convertAd(NativeAd admobNativeAd) {
    // 初始化AdItem
    AdItem.Builder builder = new AdItem.Builder().setPlacement(6);
    // Stays null when the ad is neither an app-install nor a content ad.
    AdItem result = null;

    // 检查Ad的类型 目前有两类：appInstall & content
    if (admobNativeAd instanceof NativeAppInstallAd) {
      String admobClickId;
      NativeAppInstallAd appInstallAd = (NativeAppInstallAd) admobNativeAd;
      // A click id is extracted only for app-install ads; content ads carry no extra data.
      admobClickId = extractClickId(appInstallAd);
      builder.setType(AdType.AppInstall).setNativeAd(appInstallAd);
      if (appInstallAd.getCallToAction() != null) {
        builder.setButtonText(appInstallAd.getCallToAction().toString());
      }
      if (appInstallAd.getBody() != null) {
        builder.setDescription(appInstallAd.getBody().toString());
      }
      if (appInstallAd.getHeadline() != null) {
        builder.setTitle(appInstallAd.getHeadline().toString());
      }
      // Fields that are null are skipped, so those AdItem fields stay at whatever the builder
      // defaults to.
      if (appInstallAd.getIcon() != null && appInstallAd.getIcon().getUri() != null) {
        builder.setIconUri(appInstallAd.getIcon().getUri());
      }
      // Only the first image becomes the cover.
      if (appInstallAd.getImages() != null && appInstallAd.getImages().size() > 0) {
        builder.setCoverUri(appInstallAd.getImages().get(0).getUri());
      }
      builder.setExtraData(admobClickId);   //To save the click id
      result = builder.build();
    } else if (admobNativeAd instanceof NativeContentAd) {
      NativeContentAd contentAd = (NativeContentAd) admobNativeAd;
      builder.setType(AdType.Content).setNativeAd(contentAd);
      if (contentAd.getCallToAction() != null) {
        builder.setButtonText(contentAd.getCallToAction().toString());
      }
      if (contentAd.getBody() != null) {
        builder.setDescription(contentAd.getBody().toString());
      }
      if (contentAd.getHeadline() != null) {
        builder.setTitle(contentAd.getHeadline().toString());
      }
      if (contentAd.getLogo() != null && contentAd.getLogo().getUri() != null) {
        builder.setIconUri(contentAd.getLogo().getUri());
      }
      if (contentAd.getImages() != null && contentAd.getImages().size() > 0) {
        builder.setCoverUri(contentAd.getImages().get(0).getUri());
      }
      result = builder.build();
    }

    // 返回新定义的AdItem
    return result;
  }

  // Retrieves the click id from the query parameter of the ad's click url,
  // reading the ad's internal JSON through reflection.
  private String extractClickId(NativeAppInstallAd appInstallAd) {
    try {
      String clickId;

      // Walks a fixed chain of internal fields by name to reach the ad's JSON. Any missing field,
      // cast failure or missing JSON key throws and ends in the catch, which returns an empty
      // string.
      Field adImplField = ReflectionUtil.findField(appInstallAd, "zzHr");
      Object adImpl = adImplField.get(appInstallAd);
      Field internalField = ReflectionUtil.findField(adImpl, "zzrk");
      Object internal = internalField.get(adImpl);
      Field sourceField = ReflectionUtil.findField(internal, "n");
      Object source = sourceField.get(internal);
      Field jsonField = ReflectionUtil.findField(source, "e");
      Object nativeAdObj = jsonField.get(source);

      JSONObject jsonObject = ((JSONObject) nativeAdObj).getJSONObject("tracking_urls_and_actions");
      JSONArray clickActions = jsonObject.getJSONArray("click_actions");
      // With no click actions the result is an empty string.
      if (clickActions.length() > 0) {
        JSONObject clickAction = clickActions.getJSONObject(0);
        String finalUrl = clickAction.getString("u2_final_url");
        Uri uri = Uri.parse(finalUrl);

        // Example: a final url ending "?id=abc" gives "abc". If that parameter is missing or
        // empty, the tracking "url" is tried instead. If that also has no id, getQueryParameter
        // returns null, and null is returned.
        clickId = uri.getQueryParameter("id");
        if (TextUtils.isEmpty(clickId)) {
          String tracingUrl = clickAction.getString("url");
          uri = Uri.parse(tracingUrl);
          clickId = uri.getQueryParameter("id");
        }
      } else {
        return "";
      }
      return clickId;
    } catch (Exception e) {
    }
    return "";
  }

  @Override
  public void loadAd(Context context, final Bundle adRequestParams, final AdLoadListener<AdItem> loadListener,
      final AdInteractionListener<AdItem> interactionListener) {
    // 获取广告位ID
    String placement = adRequestParams.getString("key_admob_unit");
    // 检查广告位ID是否有效
    if (TextUtils.isEmpty(placement)) {
      // With no unit id the failure is reported straight away with code 30000 and no request is
      // built.
      loadListener.onAdFailed(
          adRequestParams,
          new AdException("no admob placement id", 30000)
      );
      return;
    }

    // The loader accepts both app-install and content ads. Whichever type arrives is converted,
    // stored in nativeAd and passed to onAdLoaded.
    AdLoader loader = new AdLoader.Builder(context.getApplicationContext(), placement)
        .forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
          //admob的应用安装广告处理
          @Override
          public void onAppInstallAdLoaded(NativeAppInstallAd nativeAppInstallAd) {
            if (nativeAppInstallAd != null) {
              nativeAd = convertAd(nativeAppInstallAd);
              loadListener.onAdLoaded(adRequestParams, nativeAd);
            } else {
              loadListener.onAdFailed(
                  adRequestParams,
                  new AdException("admob ad error unknown reasion", 30000)
              );
            }
          }
        })
        .forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
          //admob的内容广告处理 基本跟广告安装相同，说明参考广告安装中的代码
          @Override
          public void onContentAdLoaded(NativeContentAd nativeContentAd) {
            if (nativeContentAd != null) {
              nativeAd = convertAd(nativeContentAd);
              loadListener.onAdLoaded(adRequestParams, nativeAd);
            } else {
              loadListener.onAdFailed(
                  adRequestParams,
                  new AdException("admob ad error unknown reasion", 30000)
              );
            }
          }
        })
        .withAdListener(
            new AdListener(){
              //添加广告加载状态监听器，对各种广告状态做处理
              @Override
              public void onAdClosed() {
                super.onAdClosed();
              }

              @Override
              public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                // The SDK error code is only carried in the message text; the exception code is
                // always 30000.
                loadListener.onAdFailed(
                    adRequestParams,
                    new AdException("admob ad error  errorCode : " + errorCode, 30000)
                );
              }

              @Override
              public void onAdLeftApplication() {
                super.onAdLeftApplication();
              }

              @Override
              public void onAdLoaded() {
                super.onAdLoaded();
              }

              @Override
              public void onAdOpened() {
                super.onAdOpened();
                // An opened ad is reported as a click, using the most recently loaded ad.
                interactionListener.onAdClicked(nativeAd);
              }
            }
        )
        .build();

    //添加请求
    AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

    // 添加标记为 "am" 的测试设备
    if (AdManager.adCacheMap != null && AdManager.adCacheMap.size() != 0) {
      // Every key in AdManager.adCacheMap whose value is "am" is registered as a test device for
      // this request.
      for (String key : AdManager.adCacheMap.keySet()) {
        if ("am".equals(AdManager.adCacheMap.get(key))) {
          adRequestBuilder.addTestDevice(key);
          Logger.error("*******am添加测试设备完成：", key);
        }
      }
    }

    // 构建请求
    final AdRequest adRequest = adRequestBuilder.build();
    // The request is posted rather than run inline, so it is sent later on the main looper even
    // when loadAd is already on the main thread.
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        // 提交请求
        loader.loadAd(adRequest);
      }
    });
  }

}
