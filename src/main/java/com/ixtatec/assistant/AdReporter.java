/*
 * Builds a string-to-string parameter map for each ad load and passes it to
 * AnalyticsTracker.logEvent, with one event before the load and one after it.
 */
package com.ixtatec.assistant;

import android.support.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

public class AdReporter {

    public static void reportAdLoadBefore(@NonNull int adId, @NonNull String adSource) {
        Map<String, String> params = new HashMap<>();
        // The int id becomes text by concatenation with an empty string, because the map holds
        // only strings.
        params.put("param_ad_page_id", adId + "");
        params.put("param_current_page", adSource);
        AnalyticsTracker.logEvent("action_before_ad_load_biz", params);
    }

    public static void reportAdLoadAfter(@NonNull int adId, @NonNull String adSource, boolean hasLoaded) {
        Map<String, String> params = new HashMap<>();
        params.put("param_ad_page_id", adId + "");
        params.put("param_current_page", adSource);
        params.put("param_current_page", adSource);
        // A loaded ad is reported as "full" and any other outcome as "empty".
        params.put("param_has_ad", hasLoaded ? "full" : "empty");

        AnalyticsTracker.logEvent("action_after_ad_load_biz", params);
    }
}
