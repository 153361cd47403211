package com.melvabex.fusionads;

import com.melvabex.fusionads.formats.AdItem;

/**
 * Hears when an ad item is shown and when it is clicked.
 */
public interface AdEventListener {
    void onShown(AdItem adItem);

    void onClicked(AdItem adItem);
}
