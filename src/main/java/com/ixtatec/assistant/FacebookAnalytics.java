package com.ixtatec.assistant;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.appevents.AppEventsLogger;

public class FacebookAnalytics {

    private static final String TAG = FacebookAnalytics.class.getCanonicalName();

    // This event will contain info for time spent on the current view
    private static final String ACTION_TYPE_TIME_SPENT = "fb_aa_time_spent_on_view";

    // Starts automatic event logging when it is enabled and the context is an Application.
    public static void enableAutoLogging() {
        Context context = com.facebook.FacebookSdk.getApplicationContext();
        String applicationId = com.facebook.FacebookSdk.getApplicationId();
        boolean isAutoLogAppEventEnabled = com.facebook.FacebookSdk.getAutoLogAppEventsEnabled();
        com.facebook.internal.Validate.notNull(context, "context");
        // Only an Application context is passed on. Any other context skips automatic logging and
        // only writes a warning.
        if (isAutoLogAppEventEnabled) {
            if (context instanceof Application) {
                AppEventsLogger.activateApp((Application)context, applicationId);
            } else {
                Log.w(TAG, "Automatic logging of basic events will not happen, because FacebookSdk.getApplicationContext() returns object that is not instance of android.app.Application. Make sure you call FacebookSdk.sdkInitialize() from Application class and pass application context.");
            }
        }
    }

    // Logs the time spent on a view when the fetched settings allow it.
    //
    // @param viewName name of the view which need to be logged
    // @param timeInMillis time spent on the view, must be positive
    public static void logTimeSpentOnView(String viewName, long timeInMillis) {
        Context context = com.facebook.FacebookSdk.getApplicationContext();
        String applicationId = com.facebook.FacebookSdk.getApplicationId();
        com.facebook.internal.Validate.notNull(context, "context");
        com.facebook.internal.FetchedAppSettings settings = com.facebook.internal.FetchedAppSettingsManager.queryAppSettings(applicationId, false);
        // Missing settings, a false settings.getAutomaticLoggingEnabled(), or a timeInMillis of zero or less drop the event
        // without any error.
        if(settings != null && settings.getAutomaticLoggingEnabled() && timeInMillis > 0) {
            final AppEventsLogger logger = AppEventsLogger.newLogger(context);
            // Capacity 1 matches the single view-name entry put below.
            Bundle timeSpentParamBundle = new Bundle(1);
            timeSpentParamBundle.putCharSequence("fb_aa_time_spent_view_name", viewName);
            logger.logEvent(ACTION_TYPE_TIME_SPENT, timeInMillis, timeSpentParamBundle);
        }
    }
}
