/*
 * Tracks whether the app has any started activity, calling onStartShow when the first one starts
 * and onStopShow, after saving the exit time, when the last one stops.
 */
package com.ixtatec.assistant;

import android.app.Activity;

public abstract class ForegroundAdCallback<T> extends ActivityLifecycleAdapter {
    private T pendingResult;

    public abstract void onStartShow();

    public abstract void onStopShow(T result);

    public ForegroundAdCallback() {
    }

    /**
     * 0 while the app is in the foreground, 1 after the last activity stops.
     */
    public static int lifecycleState = 0;

    @Override
    public void onActivityStarted(Activity activity) {
        if (activityCount == 0) {
            lifecycleState = 0;
            onStartShow();
        }

        super.onActivityStarted(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        super.onActivityStopped(activity);

        if (activityCount == 0) {
            lifecycleState = 1;
            AdTriggerManager.recordExitTime(activity.getBaseContext());
            onStopShow(pendingResult);
        }
    }
}
