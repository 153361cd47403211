package com.google.android.gms.ads;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in for the Mobile Ads SDK's native express view. A filled request shows a text naming the
 * test ad and its unit id, at the requested size.
 */
public class NativeExpressAdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;

    public NativeExpressAdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        MobileAds.answer(new Runnable() {
            @Override
            public void run() {
                removeAllViews();
                TextView text = new TextView(getContext());
                text.setText("Test ad " + adUnitId);
                text.setGravity(Gravity.CENTER);
                float density = getResources().getDisplayMetrics().density;
                int width = adSize == null || adSize.getWidth() < 0 ? LayoutParams.MATCH_PARENT
                        : Math.round(adSize.getWidth() * density);
                int height = adSize == null ? LayoutParams.WRAP_CONTENT : Math.round(adSize.getHeight() * density);
                addView(text, new LayoutParams(width, height));
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }
        }, adListener);
    }
}
