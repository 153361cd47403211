package com.melvabex.fusionads;

import com.melvabex.fusionads.formats.AdItem;

import java.util.List;

/**
 * A callback that ignores the result, for loads made only to fill the cache.
 */
public class DefaultAdLoadCallback implements AdLoadCallback {
    @Override
    public void onAdLoaded(List<AdItem> adItems) {
    }

    @Override
    public void onAdFailed(AdException exception) {
    }
}
