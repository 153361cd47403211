package com.ixtatec.assistant;

import java.util.List;

/**
 * Result of an offer request, delivered on the main thread.
 */
public interface AdFetchCallback {
    void onSuccess(List<AdOffer> offers);

    void onError(String msg);
}
