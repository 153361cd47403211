package com.melvabex.fusionads.loader;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import com.ixtatec.assistant.AdEventLogger;
import com.ixtatec.assistant.AdMobExpressAdapter;
import com.ixtatec.assistant.AdMobInterstitialAdapter;
import com.ixtatec.assistant.AdMobRewardedAdapter;
import com.ixtatec.assistant.AdPageConfig;
import com.ixtatec.assistant.AdPolicyManager;
import com.ixtatec.assistant.AdSourceProvider;
import com.ixtatec.assistant.FacebookNativeAdapter;
import com.ixtatec.assistant.Logger;
import com.ixtatec.assistant.StreamNativeAdapter;
import com.melvabex.fusionads.AdException;
import com.melvabex.fusionads.AdRegistry;
import com.melvabex.fusionads.fanplus.AdsPackageHelper;
import com.melvabex.fusionads.formats.AdItem;

import java.util.List;

import org.json.JSONArray;

/**
 * Builds a load for one ad page from its slot configs. Subclasses the loader with per-type adapter
 * selection and result and failure logging.
 */
public class NativeAdLoader {
	private static final String TAG = NativeAdLoader.class.getSimpleName();

	private AdLoader loader;

	public NativeAdLoader(Context context, AdPageConfig config, final com.melvabex.fusionads.AdLoader adLoader) {
		Logger.debug(TAG, "--------NativeAdLoader begin: VPage id " + adLoader.getSlotId());
		loader = new AdLoader(context, AdPolicyManager.getInstance(context).getPolicyInterval(), config, adLoader) {
			@Override
			protected void onAdsLoaded(List<AdItem> results, long startTime) {
				long elapsed = SystemClock.elapsedRealtime() - startTime;
				Logger.info("ad_sdk", "--------logLoadResult:" + elapsed + " result:" + results.size());
				AdEventLogger.logLoadResults(results, source, adLoader.getSlotId(), elapsed);
			}

			@Override
			protected RequestTask newRequestTask(AdPageConfig config, AdPageConfig.AdSlotConfig slot) {
				Bundle extras = new Bundle();
				RequestTask task = new RequestTask(context, slot.getAdType(),
						slot.getDelayMillis(), slot.getTimeoutMillis(),
						AdPolicyManager.getInstance(context).getLimitByType(slot.getAdType()));
				extras.putInt("key_priority", slot.getCacheCount());
				extras.putInt("key_vadsize", slot.getShowCount());
				switch (slot.getAdType()) {
					case 4:
						boolean useFacebook = true;
						// The package helper is consulted only when name, url and fallback id are
						// all non-empty. Otherwise the slot stays on the Facebook adapter by
						// default.
						if (!TextUtils.isEmpty(slot.getName()) && !TextUtils.isEmpty(slot.getUrl()) && !TextUtils.isEmpty(slot.getFallbackId())) {
							useFacebook = AdsPackageHelper.configure(slot.getName(), slot.getUrl(), slot.getFallbackId(), slot.getWeight(), slot.getDescription());
						}

						if (useFacebook) {
							extras.putString(FacebookNativeAdapter.placementIdKey, slot.getPlacementId());
							task.request = new FacebookNativeAdapter();
							task.cacheKey = AdCache.buildKey(adLoader.getSlotId(), slot.getPlacementId(), slot.getAdType());
						} else {
							// The slot's app is missing: the slot is dropped, like a type without a loader.
							return null;
						}
						break;

					// Type 8 sets no cache key and adds no type-specific extras.
					case 8:
						task.request = new StreamNativeAdapter();
						break;

					case 5:
						extras.putString(AdMobExpressAdapter.adUnitKey, slot.getPlacementId());
						extras.putInt(AdMobExpressAdapter.expressWidthKey, slot.getMaxRetry());
						extras.putInt(AdMobExpressAdapter.expressHeightKey, slot.getLoadLimit());
						task.request = new AdMobExpressAdapter(context, AdPolicyManager.getInstance(context).getPolicyName());
						task.cacheKey = AdCache.buildKey(adLoader.getSlotId(), slot.getPlacementId(), slot.getAdType());

						break;
					case 6:
						extras.putString("key_admob_unit", slot.getPlacementId());
						task.request = new com.ixtatec.assistant.NativeAdLoader(context, AdPolicyManager.getInstance(context).getPolicyName());
						task.cacheKey = AdCache.buildKey(adLoader.getSlotId(), slot.getPlacementId(), slot.getAdType());
						break;
					case 7:
						extras.putString(AdMobInterstitialAdapter.adUnitKey, slot.getPlacementId());
						task.request = new AdMobInterstitialAdapter(context, AdPolicyManager.getInstance(context).getPolicyName());
						task.cacheKey = AdCache.buildKey(adLoader.getSlotId(), slot.getPlacementId(), slot.getAdType());
						break;
					case 12:
						extras.putString(AdMobRewardedAdapter.adUnitKey, slot.getPlacementId());
						task.request = new AdMobRewardedAdapter(context, AdPolicyManager.getInstance(context).getPolicyName());
						task.cacheKey = AdCache.buildKey(adLoader.getSlotId(), slot.getPlacementId(), slot.getAdType());
						break;
					default:
						// Types without a built-in case are looked up in the registry. A missing
						// provider, or one that yields no request, drops the slot by returning
						// null.
						AdSourceProvider provider = AdRegistry.instance.getLoader(slot.getAdType());
						if (provider != null) {
							task.request = provider.getAdLoader(slot);
							Bundle bundle = provider.buildParams(slot);
							if (null != bundle) {
								// Provider params are merged after the priority and size keys.
								// Entries with the same names overwrite them.
								extras.putAll(bundle);
							}
							if (provider.shouldShow()) {
								task.cacheKey = AdCache.buildKey(adLoader.getSlotId(), slot.getPlacementId(), slot.getAdType());
							}

							if (task.request != null) {
								break;
							} else {
								return null;
							}
						} else {
							return null;
						}
				}

				task.tag = slot.getPlacementId();
				task.extras = extras;
				return task;
			}

			@Override
			protected void onLoadFailed(List<AdException> exceptions, long startTime) {
				JSONArray messages = new JSONArray();
				for (AdException exception : exceptions) {
					if (exception != null) {
						messages.put(exception.getMessage());
					}
					// The check runs after each put, so at most four messages are logged. Null
					// exceptions are skipped and add nothing.
					if (messages.length() > 3) {
						break;
					}
				}
				long elapsed = SystemClock.elapsedRealtime() - startTime;
				Logger.info("ad_sdk", "--------logLoadExceptions:" + elapsed);
				AdEventLogger.logLoadFailure(source, elapsed, adLoader.getSlotId(), messages.toString());
			}
		};
	}

	public List<AdItem> load(int vadSize) throws AdException {
		return loader.loadAds(vadSize);
	}
}
