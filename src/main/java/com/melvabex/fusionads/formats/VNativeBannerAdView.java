package com.melvabex.fusionads.formats;

import android.app.Activity;
import android.widget.FrameLayout;

import com.ixtatec.assistant.AdManager;

/**
 * A banner: the ad rendered by AdManager in the layout for its page.
 */
public class VNativeBannerAdView extends FrameLayout {

    public VNativeBannerAdView(Activity activity, AdItem adItem) {
        super(activity);
        AdManager.renderNativeAd(activity, this, adItem);
    }
}
