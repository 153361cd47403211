package com.ixtatec.assistant;

import android.content.Context;
import android.os.Bundle;

import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;

/**
 * Logs SessionTracker's session start and end as Facebook app events of the given app id.
 */
public class SessionReporter {

    /**
     * The source is the outside app that opened the first activity, "none" when there is none.
     */
    public static void reportSessionStart(Context context, String activityName, ComponentInfo source,
                                          String appId) {
        Bundle params = new Bundle(2);
        params.putString(AppEventsConstants.EVENT_PARAM_SOURCE_APPLICATION,
                source != null ? source.getPackageName() : "none");
        params.putString("activity_name", activityName);
        AppEventsLogger.newLogger(context, appId).logEvent(AppEventsConstants.EVENT_NAME_ACTIVATED_APP, params);
    }

    /**
     * Logs the session's length in seconds (start to last seen) as the value to sum, with its id
     * and its interruption count.
     */
    public static void reportSessionEnd(Context context, String activityName, ActivitySession session,
                                        String appId) {
        Long lastSeen = session.getLastSeen();
        long lengthMillis = lastSeen != null ? lastSeen - session.getStartTime() : 0;
        Bundle params = new Bundle(4);
        params.putString("activity_name", activityName);
        params.putString("session_id", session.getSessionId().toString());
        params.putInt("session_interruptions", session.getInterruptions());
        if (session.getComponent() != null) {
            params.putString(AppEventsConstants.EVENT_PARAM_SOURCE_APPLICATION,
                    session.getComponent().getPackageName());
        }
        AppEventsLogger.newLogger(context, appId).logEvent(AppEventsConstants.EVENT_NAME_DEACTIVATED_APP,
                lengthMillis / 1000.0, params);
    }
}
