/*
 * Warms the image cache for a list of ads: it gathers each ad's icon and cover URL, asks the
 * Volley ImageLoader for every URL on the main thread, and blocks the calling thread until all
 * requests have answered or the timeout passes. Called on the main thread, it would block the very
 * posts it waits on and so always wait the full timeout.
 */
package com.melvabex.fusionads.loader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.ixtatec.assistant.ImageLoaderHolder;
import com.melvabex.fusionads.formats.AdItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ImagePreloader {

    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void preload(final Context context, List<AdItem> ads, long timeout) {
        if (ads == null || ads.size() == 0) {
            return;
        }

        List<String> urls = new ArrayList<>();
        for (AdItem ad : ads) {
            if (ad.getIconUri() != null) {
                urls.add(ad.getIconUri().toString());
            }

            if (ad.getCoverUri() != null) {
                urls.add(ad.getCoverUri().toString());
            }
        }

        // One count per URL, duplicates included; e.g. two ads each with icon and cover give 4.
        // With no URLs the count is 0 and the wait returns at once.
        final CountDownLatch latch = new CountDownLatch(urls.size());

        for (final String url : urls) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    ImageLoaderHolder.init(context);
                    ImageLoaderHolder.getImageLoader().get(url, new ImageLoader.ImageListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            latch.countDown();
                        }

                        @Override
                        public void onResponse(ImageLoader.ImageContainer container, boolean b) {
                            // Volley first answers with isImmediate true; with no cached bitmap
                            // that call is skipped, so the count drops only on the real response.
                            if (b && (container == null || container.getBitmap() == null)) {
                                return;
                            }

                            if (container != null && !TextUtils.isEmpty(container.getRequestUrl()) && container.getBitmap() != null) {
                                // A loaded bitmap is also stored in the shared image cache under
                                // its request URL.
                                ImageLoaderHolder.getImageCache().put(container.getRequestUrl(), container.getBitmap());
                            }

                            latch.countDown();
                        }
                    });
                }
            });
        }

        try {
            // The await result is ignored, so a timeout simply returns with some images possibly
            // still loading. An interrupt ends the wait and keeps the thread's interrupt flag.
            latch.await(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }


}
