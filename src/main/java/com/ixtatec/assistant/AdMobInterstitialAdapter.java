/*
 * Loads an AdMob interstitial for the unit named in the extras and forwards load, show and click
 * events to the caller's listeners. loadAd checks the unit synchronously, then posts a task to the
 * context's main looper that sets the unit, attaches the listener and starts the request. The
 * listener keeps the AdItem it built on load, so later open and leave-application callbacks report
 * that same item.
 */
package com.ixtatec.assistant;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.melvabex.fusionads.AdException;
import com.melvabex.fusionads.formats.AdItem;

public class AdMobInterstitialAdapter implements AdFormatLoader<AdItem> {
    public static String adUnitKey = "key_admob_unit";

    public AdMobInterstitialAdapter(Context context, String admobId) {
        AdInitializer.initialize(context, admobId);
    }

    @Override
    public void loadAd(final Context context, final Bundle extras,
                   final AdLoadListener<AdItem> loadListener,
                   final AdInteractionListener<AdItem> interactionListener) {

        // A new handler and a new InterstitialAd are made on every call, so separate loads never
        // share an ad object.
        final Handler mainHandler = new Handler(context.getMainLooper());
        final String placementId = extras.getString(adUnitKey);
        final InterstitialAd interstitialAd = new InterstitialAd(context);

        // A missing unit fails before anything is posted, on the caller's thread.
        if (TextUtils.isEmpty(placementId)) {
            loadListener.onAdFailed(extras,
                    new AdException("no admob placement id", 30000));
            return;
        }

        Runnable loadTask = new Runnable() {
            @Override
            public void run() {
                interstitialAd.setAdUnitId(placementId);
                // Returns without a request if this object is already loading or loaded, so no
                // second request is issued for it.
                if (interstitialAd.isLoading() || interstitialAd.isLoaded()) {
                    return;
                }

                AdRequest.Builder requestBuilder = new AdRequest.Builder();
                AdRequest request = requestBuilder.build();
                interstitialAd.setAdListener(new AdListener() {
                    // Stays null until onAdLoaded sets it; the open and leave callbacks pass
                    // whatever it holds at that moment.
                    AdItem item;

                    @Override
                    public void onAdClosed() {
                        Logger.info("ad_sdk", "InterstitialAd::onAdClosed.");
                        super.onAdClosed();
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        Logger.info("ad_sdk", "InterstitialAd::onAdFailedToLoad" + errorCode);
                        loadListener.onAdFailed(extras,
                                new AdException("admob ad error "
                                        + " errorCode : " + errorCode,
                                        30000));
                    }

                    @Override
                    public void onAdLeftApplication() {
                        Logger.info("ad_sdk", "InterstitialAd::onAdLeftApplication.");
                        super.onAdLeftApplication();
                        // Leaving the app is what counts as a click for this format.
                        interactionListener.onAdClicked(item);
                    }

                    @Override
                    public void onAdLoaded() {
                        Logger.info("ad_sdk", "InterstitialAd::onAdLoaded.");
                        super.onAdLoaded();
                        // The SDK's own isLoaded check must agree; otherwise the load is reported
                        // as failed with code 30000.
                        if (interstitialAd.isLoaded()) {
                            item = new AdItem.Builder()
                                    .setNativeAd(interstitialAd)
                                    .setPlacement(7)
                                    .build();

                            loadListener.onAdLoaded(extras, item);
                        } else {
                            loadListener.onAdFailed(extras,
                                    new AdException("admob ad error unknown reasion",
                                            30000));
                        }
                    }

                    @Override
                    public void onAdOpened() {
                        Logger.info("ad_sdk", "InterstitialAd::onAdOpened.");
                        super.onAdOpened();
                        // Opening the interstitial is reported to the caller as the impression.
                        interactionListener.onAdShown(item);
                    }
                });
                interstitialAd.loadAd(request);
            }
        };

        mainHandler.post(loadTask);
    }

}
