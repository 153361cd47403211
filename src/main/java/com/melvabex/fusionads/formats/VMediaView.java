package com.melvabex.fusionads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageLoader;
import com.ixtatec.assistant.ImageLoaderHolder;

/**
 * The media area of a native ad: the ad's own view where the network renders one (express ads),
 * else its cover image.
 */
public class VMediaView extends FrameLayout {

    public VMediaView(Context context) {
        super(context);
    }

    public VMediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNativeAd(AdItem adItem) {
        removeAllViews();
        if (adItem.getNativeAd() instanceof View) {
            View adView = (View) adItem.getNativeAd();
            if (adView.getParent() instanceof ViewGroup) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            addView(adView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        } else if (adItem.getCoverUri() != null) {
            ImageView cover = new ImageView(getContext());
            cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            addView(cover, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            ImageLoaderHolder.init(getContext());
            ImageLoaderHolder.getImageLoader().get(adItem.getCoverUri().toString(),
                    ImageLoader.getImageListener(cover, 0, 0));
        }
    }
}
