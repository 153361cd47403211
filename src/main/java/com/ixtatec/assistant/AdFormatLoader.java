/*
 * Defines a generic contract for loading one ad of type T. loadAd reports the result through
 * AdLoadListener, handing back the request Bundle it was given, and reports shown or clicked
 * events through AdInteractionListener.
 */
package com.ixtatec.assistant;

import android.content.Context;
import android.os.Bundle;

import com.melvabex.fusionads.AdException;

public interface AdFormatLoader<T> {

  interface AdLoadListener<T> {

    void onAdLoaded(Bundle adRequestParams, T ad);

    void onAdFailed(Bundle adRequestParams, AdException exception);
  }

  interface AdInteractionListener<T> {

    void onAdShown(T ad);

    void onAdClicked(T ad);
  }

  void loadAd(Context context, Bundle adRequestParams, AdLoadListener<T> loadListener,
      AdInteractionListener<T> interactionListener);

}
