package com.melvabex.fusionads;

import com.melvabex.fusionads.formats.AdItem;

import java.util.List;

/**
 * Result of one ad load, delivered on the main thread.
 */
public interface AdLoadCallback {
    void onAdLoaded(List<AdItem> adItems);

    void onAdFailed(AdException exception);
}
