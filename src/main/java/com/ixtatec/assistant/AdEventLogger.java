/*
 * Builds flat string maps that describe ad load results, load failures, impressions and clicks,
 * and hands them to one static EventTracker. Public entry points such as reportLoadError,
 * logLoadResult, logShow and logClick pick an event name from AdEventNames by a numeric source or
 * placement code. They fill the map through the shared helpers fillErrorParams, fillAdParams and
 * fillPlacementParams, add a channel with addChannel, and pass the map to logEvent. The tracker is
 * static shared state set by setTracker, and until it is set every event is dropped. Every value
 * in a map is a string, so numbers and booleans go through String.valueOf and lists become JSON
 * array text.
 */
package com.ixtatec.assistant;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

import com.melvabex.fusionads.formats.AdItem;

public class AdEventLogger {

    /**
     * Shared by all calls. It is null until setTracker runs and is replaced by each later call.
     */
    private static EventTracker tracker;

    /**
     * Routes a failure by adSource: 5, 6 and 7 go to logAdMobLoadError, 4 to logFbLoadError, 8 to
     * logAdServerLoadError, 9 to logMobVistaLoadError and 10 to logKikaLoadError. Any other code
     * logs nothing. placementId is passed on as the network-specific unit key, and adSource is
     * kept so the event records which of the grouped codes failed.
     */
    public static void reportLoadError(int adSource, int errorCode, String errorMessage, int pageId, long adLoadTime, String placementId) {
        if (adSource == 6 || adSource == 5 || adSource == 7) {
            logAdMobLoadError(errorCode, errorMessage, pageId, adLoadTime, placementId, adSource);
        } else if(adSource == 4) {
            logFbLoadError(errorCode, errorMessage, pageId, adLoadTime, placementId, adSource);
        } else  if(adSource == 8){
            logAdServerLoadError(errorCode, errorMessage, pageId, adLoadTime, placementId, adSource);
        } else if(adSource == 9) {
            logMobVistaLoadError(errorCode, errorMessage, pageId, adLoadTime, placementId, adSource);
        } else if(adSource == 10) {
            logKikaLoadError(errorCode, errorMessage, pageId, adLoadTime, placementId, adSource);
        }
    }

    /**
     * Records a failure of a whole policy load under the generic load event, with result "false"
     * and the error text under "exception". Unlike the per-network errors, it carries no ad source
     * and no unit key.
     */
    public static void logLoadFailure(int policyId, long loadTime, int pageId, String errInfo) {
        Map<String, String> event = new HashMap<>();
        event.put("exception", errInfo);
        event.put("loadTime", String.valueOf(loadTime));
        event.put("pageId", String.valueOf(pageId));
        event.put("policyId", String.valueOf(policyId));
        event.put("result", String.valueOf(false));
        addChannel(event);
        logEvent(AdEventNames.adLoadEvent, event);
    }

    /**
     * The unit id is stored before the shared error fields are added. fillErrorParams writes other
     * keys, so the unit id stays in the event.
     */
    public static void logAdMobLoadError(int errorCode, String errorMessage, int pageId, long loadTime, String adMobUnitId, int adSource) {
        Map<String, String> param = new HashMap<>();
        param.put("adMobUnitId", adMobUnitId);
        fillErrorParams(param, errorCode, errorMessage, pageId, loadTime, adSource);
        addChannel(param);
        logEvent(AdEventNames.admobLoadResultEvent, param);
    }


    /**
     * Success counterpart of reportLoadError, but it reads the code from adItem.getPlacement()
     * instead of taking it as an argument. Unmatched codes fall to default and log nothing. adItem
     * must be non-null because getPlacement is called on it directly.
     */
    public static void logLoadResult(long loadTime, final AdItem adItem) {
        switch (adItem.getPlacement()) {
            case 10:
                logKikaLoadResult(loadTime, adItem);
                break;
            case 9:
                logMobVistaLoadResult(loadTime, adItem);
                break;
            case 8:
                logAdServerLoadResult(loadTime, adItem);
                break;
            case 4:
                logFbLoadResult(loadTime, adItem);
                break;
            case 5:
            case 6:
            case 7:
                logAdMobLoadResult(loadTime, adItem);
                break;
            default:
                break;
        }
    }

    /**
     * Install this before any logging. Events sent earlier are not queued; they are lost.
     */
    public static void setTracker(EventTracker tracker) {
        AdEventLogger.tracker = tracker;
    }

    /**
     * A click event combines the click time, the ad's own fields and the network-specific unit key
     * chosen by fillPlacementParams.
     */
    public static void logClick(AdItem adItem, long clkTime) {
        Map<String, String> param = new HashMap<>();
        param.put("clicktime", String.valueOf(clkTime));
        fillAdParams(param, adItem);
        fillPlacementParams(param, adItem);
        addChannel(param);
        logEvent(AdEventNames.adClickEvent, param);
    }

    // Events are only sent once a tracker has been set
    public static void logEvent(String event, Map<String, String> param) {
        if (tracker != null) {
            // The event name and map are written to the local log before they are handed to the
            // tracker.
            Logger.info("log_event", event + param.toString());
            tracker.track(event, param);
        }
    }

    /**
     * Logs a successful batch load as one generic load event. Each ad's type, placement code, ad
     * id, cache key, priority and vad size is appended to its own JSON array, so index i in every
     * array refers to the same ad. For example, two ads with types 1 and 3 give "adType" the text
     * "[1,3]". An empty list still logs result "true", with every array as "[]".
     */
    public static void logLoadResults(List<AdItem> adList, int policyId, int pageId, long loadTime) {
        Map<String, String> event = new HashMap<>();
        event.put("loadTime", String.valueOf(loadTime));
        event.put("pageId", String.valueOf(pageId));
        event.put("policyId", String.valueOf(policyId));
        JSONArray type = new JSONArray();
        JSONArray source = new JSONArray();
        JSONArray title = new JSONArray();
        JSONArray placementId = new JSONArray();
        JSONArray priorityArr = new JSONArray();
        JSONArray vadSizeArr = new JSONArray();
        for (AdItem ad : adList) {
            // If reading one ad throws, the exception is printed and the loop moves on to the next
            // ad, so the batch event is still sent.
            try {
                type.put(ad.getType());
                source.put(ad.getPlacement());
                title.put(ad.getAdId());
                placementId.put(ad.getCacheKey());
                priorityArr.put(ad.getPriority());
                vadSizeArr.put(ad.getVadSize());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        event.put("adType", type.toString());
        event.put("adSource", source.toString());
        event.put("adTitle", title.toString());
        event.put("placementId", placementId.toString());
        event.put("result", String.valueOf(true));
        event.put("priority", priorityArr.toString());
        event.put("vadsize", vadSizeArr.toString());
        addChannel(event);
        logEvent(AdEventNames.adLoadEvent, event);
    }

    /**
     * Every builder in this class calls this just before logEvent, so each event carries the value
     * of AdManager.getChannel().
     */
    public static void addChannel(Map<String, String> param) {
        param.put("channel", AdManager.getChannel());
    }

    /**
     * Holds the fields shared by all per-network failures. result is always "false", and
     * errorMessage is stored as given.
     */
    private static void fillErrorParams(Map<String, String> param, int errorCode, String errorMessage, int pageId, long loadTime, int adSource) {
        param.put("adSource", String.valueOf(adSource));
        param.put("errorCode", String.valueOf(errorCode));
        param.put("pageId", String.valueOf(pageId));
        param.put("loadTime", String.valueOf(loadTime));
        param.put("result", String.valueOf(false));
        param.put("errorMessage", errorMessage);
    }

    /**
     * Adds the cache key under a key name chosen by placement code: 4 gives "fbPlacementId", 5 to
     * 7 give "adMobUnitId", 10 gives "kikaoid" and 9 gives "mobVistaUnitId". Code 8 and any other
     * code add no key.
     */
    public static void fillPlacementParams(Map<String, String> param, AdItem adItem) {
        if (adItem != null && TextUtils.isEmpty(adItem.getCacheKey())) { // placementId有时候为空
            // An empty key only produces a warning; the value is still stored below.
            Logger.warn("tracker", "!!!!!!!!!!!!!!!!!!! placmentId is none");
        }
        if(adItem.getPlacement() == 4) {
            param.put("fbPlacementId", adItem.getCacheKey());
        } else  if (adItem.getPlacement() == 6 || adItem.getPlacement() == 5 || adItem.getPlacement() == 7) {
            param.put("adMobUnitId", adItem.getCacheKey());
        } else if(adItem.getPlacement() == 10) {
            param.put("kikaoid", adItem.getCacheKey());
        } else  if(adItem.getPlacement() == 9) {
            param.put("mobVistaUnitId", adItem.getCacheKey());
        }
    }

    public static void logFbLoadError(int errorCode, String errorMessage, int pageId, long loadTime, String fbPlacementId, int adSource) {
        Map<String, String> param = new HashMap<>();
        param.put("fbPlacementId", fbPlacementId);
        fillErrorParams(param, errorCode, errorMessage, pageId, loadTime, adSource);
        addChannel(param);
        logEvent(AdEventNames.fbLoadResultEvent, param);
    }

    /**
     * fillAdParams runs after the unit id and result are stored and writes different keys, so all
     * of them reach the event.
     */
    public static void logAdMobLoadResult(long loadTime, final AdItem adItem) {
        Map<String, String> param = new HashMap<>();
        param.put("result", String.valueOf(true));
        param.put("loadTime", String.valueOf(loadTime));
        param.put("adMobUnitId", adItem.getCacheKey());
        fillAdParams(param, adItem);
        addChannel(param);
        logEvent(AdEventNames.admobLoadResultEvent, param);
    }

    /**
     * Carries the same fields as logShow but is sent under the separate show-for-biz event name.
     */
    public static void logShowForBiz(AdItem adItem, long impressionTime) {
        Map<String, String> param = new HashMap<>();
        param.put("impressiontime", String.valueOf(impressionTime));
        fillAdParams(param, adItem);
        fillPlacementParams(param, adItem);
        addChannel(param);
        logEvent(AdEventNames.adShowForBizEvent, param);
    }


    /**
     * The placement code goes under "adSource", getSource() goes under "pageId" and getExtraData()
     * goes under "pkgName". Numeric fields are converted with String.valueOf, and string fields
     * are stored as returned.
     */
    private static void fillAdParams(Map<String, String> param, AdItem adItem) {
        param.put("pageId", String.valueOf(adItem.getSource()));
        param.put("adTitle", adItem.getAdId());
        param.put("adType", String.valueOf(adItem.getType()));
        param.put("adSource", String.valueOf(adItem.getPlacement()));
        param.put("priority", String.valueOf(adItem.getPriority()));
        param.put("vadsize", String.valueOf(adItem.getVadSize()));
        param.put("pkgName", adItem.getExtraData());
    }

    public static void logMobVistaLoadError(int errorCode, String errorMessage, int pageId, long adLoadTime, String mobVistaUnitId, int adSource) {
        Map<String, String> param = new HashMap<>();
        param.put("mobVistaUnitId", mobVistaUnitId);
        fillErrorParams(param, errorCode, errorMessage, pageId, adLoadTime, adSource);
        addChannel(param);
        logEvent(AdEventNames.mvLoadResultEvent, param);
    }

    public static void logFbLoadResult(long loadTime, final AdItem adItem) {
        Map<String, String> param = new HashMap<>();
        param.put("fbPlacementId", adItem.getCacheKey());
        param.put("result", String.valueOf(true));
        param.put("loadTime", String.valueOf(loadTime));
        fillAdParams(param, adItem);
        addChannel(param);
        logEvent(AdEventNames.fbLoadResultEvent, param);
    }

    /**
     * An impression event holds the impression time, the ad fields from fillAdParams and the unit
     * key from fillPlacementParams.
     */
    public static void logShow(AdItem adItem, long impressionTime) {
        Map<String, String> param = new HashMap<>();
        param.put("impressiontime", String.valueOf(impressionTime));
        fillAdParams(param, adItem);
        fillPlacementParams(param, adItem);
        addChannel(param);
        logEvent(AdEventNames.adShowEvent, param);
    }

    public static void logKikaLoadError(int errorCode, String errorMessage, int pageId, long adLoadTime, String kikaPlacementId, int adSource) {
        Map<String, String> param = new HashMap<>();
        param.put("kikaoid", kikaPlacementId);
        fillErrorParams(param, errorCode, errorMessage, pageId, adLoadTime, adSource);
        addChannel(param);
        logEvent(AdEventNames.kikaLoadResultEvent, param);
    }

    public static void logMobVistaLoadResult(long loadTime, final AdItem adItem) {
        Map<String, String> param = new HashMap<>();
        param.put("mobVistaUnitId", adItem.getCacheKey());
        param.put("loadTime", String.valueOf(loadTime));
        param.put("result", String.valueOf(true));
        fillAdParams(param, adItem);
        addChannel(param);
        logEvent(AdEventNames.mvLoadResultEvent, param);
    }

    /**
     * The unit key is stored under "mobVistaUnitId", the same key the MobVista builders use, but
     * the event is sent under the ad-server event name.
     */
    public static void logAdServerLoadError(int errorCode, String errorMessage, int pageId, long adLoadTime, String mobVistaUnitId, int adSource) {
        Map<String, String> param = new HashMap<>();
        param.put("mobVistaUnitId", mobVistaUnitId);
        fillErrorParams(param, errorCode, errorMessage, pageId, adLoadTime, adSource);
        addChannel(param);
        logEvent(AdEventNames.adServerLoadResultEvent, param);
    }

    public static void logKikaLoadResult(long loadTime, final AdItem adItem) {
        Map<String, String> param = new HashMap<>();
        param.put("kikaoid", adItem.getCacheKey());
        param.put("loadTime", String.valueOf(loadTime));
        param.put("result", String.valueOf(true));
        fillAdParams(param, adItem);
        addChannel(param);
        logEvent(AdEventNames.kikaLoadResultEvent, param);
    }

    /**
     * Uses the same "mobVistaUnitId" key as logAdServerLoadError, so failures and successes for
     * code 8 share one key name.
     */
    public static void logAdServerLoadResult(long loadTime, final AdItem adItem) {
        Map<String, String> param = new HashMap<>();
        param.put("result", String.valueOf(true));
        param.put("mobVistaUnitId", adItem.getCacheKey());
        param.put("loadTime", String.valueOf(loadTime));
        fillAdParams(param, adItem);
        addChannel(param);
        logEvent(AdEventNames.adServerLoadResultEvent, param);
    }
}
