package com.ixtatec.assistant;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * The ad images' Volley loader and its memory cache (up to 8 MB of bitmaps), made on the first
 * init.
 */
public class ImageLoaderHolder {
    private static BitmapCache imageCache;
    private static ImageLoader imageLoader;

    public static synchronized void init(Context context) {
        if (imageLoader == null) {
            RequestQueueHolder.init(context);
            imageCache = new BitmapCache(8 * 1024 * 1024);
            imageLoader = new ImageLoader(RequestQueueHolder.getRequestQueue(), imageCache);
        }
    }

    public static synchronized ImageLoader getImageLoader() {
        return imageLoader;
    }

    public static synchronized BitmapCache getImageCache() {
        return imageCache;
    }

    public static class BitmapCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {
        BitmapCache(int maxBytes) {
            super(maxBytes);
        }

        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }

        @Override
        public Bitmap getBitmap(String url) {
            return get(url);
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap) {
            put(url, bitmap);
        }
    }
}
