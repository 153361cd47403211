package com.google.android.gms.ads.formats;

/**
 * Stand-in for the Mobile Ads SDK's app-install native ad.
 */
public class NativeAppInstallAd extends NativeAd {

    public NativeAppInstallAd(CharSequence headline, CharSequence body, CharSequence callToAction) {
        super(headline, body, callToAction);
    }

    public Image getIcon() {
        return null;
    }

    public interface OnAppInstallAdLoadedListener {
        void onAppInstallAdLoaded(NativeAppInstallAd ad);
    }
}
