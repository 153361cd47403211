/*
 * Sends named events with string parameters to two sinks at once, the bundled tracker client and
 * the Facebook app-events logger, once init has configured both. Until init finishes, logEvent
 * drops events silently. Page and game timing each keep one open trace in a static map: a start
 * call records what was opened and when, and the matching end call logs an event with the start
 * and end times. Crash reports come in through logGameError.
 */
package com.ixtatec.assistant;

import android.content.Context;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;
import com.melvabex.tracker.ext.TrackerClientExt;
import com.melvabex.tracker.ext.TrackerExt;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsTracker {

    /**
     * System property that points the tracker's events address elsewhere (e.g. at a server on
     * this machine); without it the tracker posts to its own address.
     */
    public static final String EVENTS_URL_PROPERTY = "box.events.url";

    /**
     * Created when the class loads, so init only configures it.
     */
    private static TrackerClientExt trackerClient = TrackerExt.newTrackerClientExt();
    private static AppEventsLogger facebookLogger;

    /**
     * Set last in init, so an exception earlier in init leaves logging off.
     */
    private static boolean initialized = false;

    /**
     * Holds only the latest started page, because a second startPageTrace overwrites the first.
     */
    public static HashMap<String, String> pageTrace = new HashMap<String, String>();
    public static HashMap<String, String> gameTrace = new HashMap<String, String>();


    /**
     * JSONObject.put with a null value removes the key, so null values are left out of the tracker
     * payload, as toBundle also skips them.
     */
    private static JSONObject toJson(Map<String, String> params) {

        JSONObject paramsJson = new JSONObject();
        if (params != null && !params.isEmpty()) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                try {
                    paramsJson.put(entry.getKey().toString(), entry.getValue());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return paramsJson;
    }

    public static void init(Context context, Map<String, String> params) {
        // A null params map leaves both ids as empty strings, while a map that lacks a key gives
        // null instead.
        String merchantId = "";
        String fbAppId = "";

        if (params != null) {
            merchantId = params.get("TRACKER_ID");
            fbAppId = params.get("FACEBOOK_ID");
        }

        //log code
        trackerClient.initialize(context, merchantId);
        trackerClient.injectUrl(System.getProperty(EVENTS_URL_PROPERTY, "http://events.tracker.example/events"));
        trackerClient.injectDbHelper("com.melvabex.tracker.db");

        //facebook code
        com.facebook.FacebookSdk.setApplicationId(fbAppId);
        // The id is set before sdkInitialize so that initialization uses it.
        com.facebook.FacebookSdk.sdkInitialize(context);

        AppEventsLogger.activateApp(context);

        facebookLogger = AppEventsLogger.newLogger(context);

        initialized = true;

    }

    public static void startPageTrace(String targetPage, String targetParam) {
        pageTrace.put("targetPage", targetPage);
        pageTrace.put("targetParam", targetParam);
        pageTrace.put("startTime", System.currentTimeMillis()+"");

    }

    /**
     * Both sinks get the same event name and parameters. A null params map gives empty payloads.
     */
    public static void logEvent(String eventName, Map<String, String> params) {

        if (initialized) {

            trackerClient.logEvent(eventName, toJson(params));

            facebookLogger.logEvent(eventName, toBundle(params));

        }

    }


    private static Bundle toBundle(Map<String, String> params){
        Bundle parameters = new Bundle();
        if (params != null && !params.isEmpty()) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getValue() != null) {
                    parameters.putString(entry.getKey(), entry.getValue());
                }
            }
        }

        return parameters;
    }

    public static void endPageTrace(String targetPage, String targetParam) {

        String activityTargetPage = pageTrace.get("targetPage");
        String activityTargetParam = pageTrace.get("targetParam");
        String startTime = pageTrace.get("startTime");

        // Nothing is logged unless the page equals the one last started. The logged targetParam is
        // the one passed here, not the one saved at start, and times are epoch milliseconds as
        // decimal strings.
        if (targetPage != null && targetPage.equals(activityTargetPage)) {

            long endTime = System.currentTimeMillis();
            Map<String, String> dataMap = new HashMap<String, String>();
            try {
                dataMap.put("targetPage", targetPage);
                dataMap.put("targetParam", targetParam);
                dataMap.put("localStartTime", startTime);
                dataMap.put("endTime", endTime + "");
            } catch (Exception e) {

            }
            // The trace is not cleared, so repeated end calls for the same page each log an event
            // with the same start time.
            logEvent("BOX_APP_ACTIVITY_TIME_EVENT", dataMap);
        }

    }


    public static void startGameTrace(String packageName, String activityComponentName) {
        gameTrace.put("packageName", packageName);
        gameTrace.put("activityComponentName", activityComponentName);

        gameTrace.put("startTime", System.currentTimeMillis() + "");
    }

    /**
     * Logs the gameTrace map itself, so the event carries the package, component, start time, end
     * time and record type. Only the package has to match; the component comparison does not
     * decide whether the event is sent.
     */
    public static void endGameTrace(String packageName, String activityComponentName) {

        String gamePackageName = gameTrace.get("packageName");
        String gameActivityComponentName = gameTrace.get("activityComponentName");

        try {
            if (gamePackageName != null && gamePackageName.equals(packageName)) {
                if (gameActivityComponentName != null && gameActivityComponentName.equals(activityComponentName)) {

                }
                // endTime and the record type stay in the map after the event is logged.
                gameTrace.put("endTime", System.currentTimeMillis() + "");
                gameTrace.put("gameRecordPointType", "gameAppPageTime");
                logEvent("ACTION_MOD_GAME_TIME", gameTrace);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * CrashReporter calls this for each crash that has a package name, before the log file is
     * written.
     */
    public static void logGameError(String packageName, String errMsg) {
        Map<String, String> dataMap = new HashMap<String, String>();
        try {
            dataMap.put("packageName", packageName);
            dataMap.put("errorTime", System.currentTimeMillis() + "");
            dataMap.put("errorMsg", errMsg);
            dataMap.put("gameRecordPointType", "gameAppError");
            logEvent("ACTION_MOD_GAME_ERROR", dataMap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
