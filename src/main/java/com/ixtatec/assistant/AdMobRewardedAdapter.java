/*
 * Loads an AdMob rewarded video for the unit in the extras and maps the SDK's video callbacks onto
 * the caller's load and interaction listeners. The unit is checked on the caller's thread. A
 * posted main-thread task then builds a request with an AdMob extras bundle, installs a fresh
 * listener on the SDK's rewarded video object and loads it. Only load, failure, reward and
 * leave-application events reach the caller; open, start and close are only logged.
 */
package com.ixtatec.assistant;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.melvabex.fusionads.AdException;
import com.melvabex.fusionads.formats.AdItem;

public class AdMobRewardedAdapter implements AdFormatLoader {
    public static String adUnitKey = "key_admob_unit";

    public AdMobRewardedAdapter(Context context, String admobId) {
        AdInitializer.initialize(context, admobId);
    }

    @Override
    public void loadAd(final Context context, final Bundle extras,
                   final AdLoadListener loadListener,
                   final AdInteractionListener interactionListener) {

        final Handler mainHandler = new Handler(context.getMainLooper());
        final String placementId = extras.getString(adUnitKey);

        if (TextUtils.isEmpty(placementId)) {
            loadListener.onAdFailed(extras,
                    new AdException("no admob placement id", 30000));
            return;
        }

        // MobileAds hands out a shared rewarded video object, so each load replaces the listener
        // set by any earlier load on it.
        final RewardedVideoAd rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(context);

        Runnable loadTask = new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                // This flag travels as AdMob network extras on this request only.
                bundle.putBoolean("_noRefresh", true);

                AdRequest request = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, bundle).build();

                rewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
                    // Set only in onRewardedVideoAdLoaded; the reward and leave callbacks report
                    // whatever it holds.
                    AdItem item;

                    @Override
                    public void onRewarded(RewardItem rewardItem) {
                        Logger.info("**************ad_sdk", "rewardedVideoAd:onRewarded.");
                        // The impression is reported when the reward is granted, not when the
                        // video opens.
                        interactionListener.onAdShown(item);
                    }

                    @Override
                    public void onRewardedVideoAdClosed() {
                        Logger.info("**************ad_sdk", "rewardedVideoAd:onRewardedVideoAdClosed.");

                    }

                    @Override
                    public void onRewardedVideoAdFailedToLoad(int errorCode) {
                        Logger.info("**************ad_sdk", "rewardedVideoAd:onRewardedVideoAdFailedToLoad" + errorCode);
                        loadListener.onAdFailed(extras,
                                new AdException("admob ad error "
                                        + " errorCode : " + errorCode,
                                        30000));
                    }

                    @Override
                    public void onRewardedVideoAdLeftApplication() {
                        Logger.info("**************ad_sdk", "rewardedVideoAd::onRewardedVideoAdLeftApplication.");
                        // Leaving the app is reported as a click.
                        interactionListener.onAdClicked(item);
                    }

                    @Override
                    public void onRewardedVideoAdLoaded() {
                        Logger.info("**************ad_sdk", "rewardedVideoAd:onAdLoaded.");
                        // The instance must still report loaded; otherwise the caller gets a 30000
                        // failure instead of an item.
                        if (rewardedVideoAd.isLoaded()) {
                            item = new AdItem.Builder()
                                    .setNativeAd(rewardedVideoAd)
                                    .setPlacement(12)
                                    .build();
                            loadListener.onAdLoaded(extras, item);
                        } else {
                            loadListener.onAdFailed(extras,
                                    new AdException("admob ad error unknown reasion",
                                            30000));
                        }
                    }

                    @Override
                    public void onRewardedVideoAdOpened() {
                        Logger.info("**************ad_sdk", "rewardedVideoAd:onRewardedVideoAdOpened.");

                    }

                    @Override
                    public void onRewardedVideoStarted() {
                        Logger.info("**************ad_sdk", "rewardedVideoAd:onRewardedVideoStarted.");

                    }
                });
                // Unlike the other AdMob adapters, the unit id is passed with each load call
                // rather than set on the object.
                rewardedVideoAd.loadAd(placementId, request);
            }
        };

        mainHandler.post(loadTask);
    }

}
