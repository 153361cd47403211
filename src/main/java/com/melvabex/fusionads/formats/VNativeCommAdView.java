package com.melvabex.fusionads.formats;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.google.android.gms.ads.InterstitialAd;
import com.ixtatec.assistant.AdOffer;
import com.ixtatec.assistant.ImageLoaderHolder;
import com.melvabex.fusionads.ui.GPForwardActivity;

import java.util.ArrayList;

/**
 * Shows one native ad in an ad layout: binds the ad's texts and images into the layout's views,
 * counts the ad shown once the view is on screen, and handles its click and close. Built with an
 * interstitial instead, it stands for that ad, which shows itself.
 */
public class VNativeCommAdView extends FrameLayout {

    public interface AdActionListener {
        void onAdAction(AdItem adItem);
    }

    private InterstitialAd interstitialAd;
    private AdItem nativeAd;
    private AdActionListener actionListener;

    private ViewGroup containerView;
    private ImageView iconView;
    private TextView titleView;
    private TextView bodyView;
    private VMediaView mediaView;
    private View closeView;
    private TextView countdownView;
    private RelativeLayout adImageContainer;
    private TextView ctaView;
    private FrameLayout fullClickView;

    public VNativeCommAdView(Context context) {
        super(context);
    }

    public VNativeCommAdView(Context context, InterstitialAd interstitialAd) {
        super(context);
        this.interstitialAd = interstitialAd;
    }

    public VNativeCommAdView withContainerView(ViewGroup containerView) {
        this.containerView = containerView;
        removeAllViews();
        if (containerView.getParent() instanceof ViewGroup) {
            ((ViewGroup) containerView.getParent()).removeView(containerView);
        }
        addView(containerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return this;
    }

    public VNativeCommAdView withIconView(ImageView iconView) {
        this.iconView = iconView;
        return this;
    }

    public VNativeCommAdView withTitleView(TextView titleView) {
        this.titleView = titleView;
        return this;
    }

    public VNativeCommAdView withBodyView(TextView bodyView) {
        this.bodyView = bodyView;
        return this;
    }

    public VNativeCommAdView withMediaView(VMediaView mediaView) {
        this.mediaView = mediaView;
        return this;
    }

    public VNativeCommAdView withCloseView(View closeView) {
        this.closeView = closeView;
        return this;
    }

    public VNativeCommAdView withCountdownView(TextView countdownView) {
        this.countdownView = countdownView;
        return this;
    }

    public VNativeCommAdView withAdImageContainer(RelativeLayout adImageContainer) {
        this.adImageContainer = adImageContainer;
        return this;
    }

    public VNativeCommAdView withCtaView(TextView ctaView) {
        this.ctaView = ctaView;
        return this;
    }

    public VNativeCommAdView withFullClickView(FrameLayout fullClickView) {
        this.fullClickView = fullClickView;
        return this;
    }

    public void setOnNativeAdListener(AdActionListener listener) {
        this.actionListener = listener;
    }

    /**
     * Binds the ad into the views given before. The title falls back to the ad id, which some
     * networks use for the headline.
     */
    public void setNativeAd(AdItem adItem) {
        this.nativeAd = adItem;
        setText(titleView, TextUtils.isEmpty(adItem.getTitle()) ? adItem.getAdId() : adItem.getTitle());
        setText(bodyView, adItem.getDescription());
        setText(ctaView, adItem.getButtonText());
        if (iconView != null && adItem.getIconUri() != null) {
            ImageLoaderHolder.init(getContext());
            ImageLoaderHolder.getImageLoader().get(adItem.getIconUri().toString(),
                    ImageLoader.getImageListener(iconView, 0, 0));
        }
        if (mediaView != null) {
            mediaView.setNativeAd(adItem);
        }
        if (adImageContainer != null) {
            boolean hasMedia = adItem.getCoverUri() != null || adItem.getNativeAd() instanceof View;
            adImageContainer.setVisibility(hasMedia ? VISIBLE : GONE);
        }
        if (countdownView != null) {
            countdownView.setVisibility(GONE);
        }
        OnClickListener click = new OnClickListener() {
            @Override
            public void onClick(View v) {
                performAdClick();
            }
        };
        for (View view : new View[]{ctaView, fullClickView, containerView}) {
            if (view != null) {
                view.setOnClickListener(click);
            }
        }
        if (closeView != null) {
            closeView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setVisibility(GONE);
                    if (actionListener != null) {
                        actionListener.onAdAction(nativeAd);
                    }
                }
            });
        }
    }

    /**
     * The ad counts as shown when its view reaches the screen.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (nativeAd != null) {
            nativeAd.markShown();
        }
    }

    /**
     * Counts the click. An offer from the app's own server (placement 8) is followed from its
     * click address to its store page.
     */
    private void performAdClick() {
        nativeAd.markClicked();
        if (nativeAd.getNativeAd() instanceof AdOffer) {
            AdOffer offer = (AdOffer) nativeAd.getNativeAd();
            ArrayList<String> clickUrls = new ArrayList<>();
            if (!TextUtils.isEmpty(offer.getClickUrl())) {
                clickUrls.add(offer.getClickUrl());
            }
            GPForwardActivity.start(getContext(), offer.getTitle(), offer.getIconUrl(), clickUrls, -1,
                    offer.getPkgName(), nativeAd.getSource(), nativeAd.getPlacement());
        }
        if (actionListener != null) {
            actionListener.onAdAction(nativeAd);
        }
    }

    private static void setText(TextView view, String text) {
        if (view != null) {
            view.setText(text);
            view.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
        }
    }
}
