/*
 * Loads a single offer through AdOffer and hands it to the caller as an AppInstall AdItem. loadAd
 * sets a fetch callback that maps a result with offers, an empty result and an error onto the load
 * listener, then posts the fetch of one offer to the main thread.
 */
package com.ixtatec.assistant;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.melvabex.fusionads.AdException;
import com.melvabex.fusionads.formats.AdItem;
import com.melvabex.fusionads.formats.AdType;

import java.util.List;

public class StreamNativeAdapter implements AdFormatLoader {
    private Handler mainHandler;
    /**
     * Holds the most recently posted load task; each call overwrites it.
     */
    private Runnable pendingTask;

    public StreamNativeAdapter() {
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * The adId comes from the offer title, while the displayed title comes from the reason title;
     * the package name goes into the extra data.
     */
    private AdItem buildNativeAd(AdOffer offer) {
        AdItem.Builder builder = new AdItem.Builder()
                .setPlacement(8)
                .setNativeAd(offer)
                .setAdId(offer.getTitle())
                .setType(AdType.AppInstall)
                .setDescription(offer.getAppShortDesc())
                .setButtonText(offer.getCtaBtn())
                .setExtraData(offer.getPkgName())
                .setTitle(offer.getReasonTitle());

        // An exception while parsing the icon or banner URL is logged, and the item is built
        // without that image.
        try {
            builder.setIconUri(Uri.parse(offer.getIconUrl()));
        } catch (Exception e) {
            Logger.warn("fusionads", Log.getStackTraceString(e));
        }

        try {
            builder.setCoverUri(Uri.parse(offer.getBanner()));
        } catch (Exception e) {
            Logger.warn("fusionads", Log.getStackTraceString(e));
        }

        return builder.build();
    }

    @Override
    public void loadAd(final Context context, final Bundle extras,
                   final AdLoadListener loadListener,
                   AdInteractionListener interactionListener) {
        Context appContext = context.getApplicationContext();
        final AdOffer offer = new AdOffer(appContext);
        offer.setCallback(new AdFetchCallback() {

            @Override
            public void onSuccess(List<AdOffer> offerList) {
                // Only the first offer is used; a null or empty list is reported as a no-fill
                // failure.
                if (offerList != null && offerList.size() > 0) {
                    loadListener.onAdLoaded(extras, buildNativeAd(offerList.get(0)));
                } else {
                    loadListener.onAdFailed(extras, new AdException("no fill"));
                }
            }

            @Override
            public void onError(String msg) {
                // The error text becomes the exception message, with no error code attached.
                loadListener.onAdFailed(extras, new AdException(msg));
            }
        });

        pendingTask = new Runnable() {
            @Override
            public void run() {
                // Requests a single offer.
                offer.loadAds(1);
            }
        };
        mainHandler.post(pendingTask);
    }

}
