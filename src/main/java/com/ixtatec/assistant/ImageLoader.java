/*
 * Thin wrappers over Glide that load an image URL into an ImageView. One variant can show a
 * drawable resource while the image loads and another if the load fails.
 */
package com.ixtatec.assistant;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

public class ImageLoader {
    public static void loadImage(Context context, String url, ImageView imageView) {
        Glide.with(context).load(url).into(imageView);
    }

    /**
     * placeholderRes shows until the request finishes; errorRes replaces it if the load fails.
     */
    public static void loadImageWithPlaceholder(Context context, String url, ImageView imageView, int placeholderRes, int errorRes) {
        Glide.with(context)
                .load(url)
                .placeholder(placeholderRes)
                .error(errorRes)
                .into(imageView);
    }
}
