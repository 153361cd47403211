package com.google.android.gms.ads;

/**
 * Stand-in for the Mobile Ads SDK's ad size in dp; -1 as the width means the full width.
 */
public final class AdSize {
    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }
}
