package com.melvabex.fusionads.formats;

/**
 * Per-network hook, registered by ad type, told when an ad item of that type is released.
 */
public interface NativeAdEventListener {
    void onNativeAdEvent(AdItem adItem);
}
