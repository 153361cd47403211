/*
 * Tracks app usage sessions from activity lifecycle callbacks, reporting session starts, ends and
 * time spent per screen. Each event captures its time and activity name on the calling thread,
 * then queues the session work on one scheduler thread so changes apply in order. A shared count
 * of visible activities and a pending timeout let a pause schedule the session end, which a later
 * resume cancels.
 */
package com.ixtatec.assistant;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.appevents.AppEventsLogger;

import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class SessionTracker {
    private static final String TAG = SessionTracker.class.getCanonicalName();
    /**
     * All writes to currentSession happen in tasks on this single worker thread; volatile lets
     * getSessionId read it from other threads.
     */
    private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private static volatile ActivitySession currentSession;
    private static AtomicInteger activeActivityCount = new AtomicInteger(0);
    private static long lastResumeTime;
    /**
     * The scheduled session-end task, if any; every resume and pause cancels it, so only the
     * latest pause can end the session.
     */
    private static volatile ScheduledFuture pendingTimeout;
    private static AtomicBoolean initialized = new AtomicBoolean(false);
    private static String appId;

    /**
     * Works only when no session is in memory: it reports a previously saved session as ended if
     * one loads, then starts a new session tagged with the creating activity's component.
     */
    public static void logActivityCreated(final Activity activity) {
        // The time is captured now rather than inside the task, so queued work uses the event's
        // time, not the time the worker runs it.
        final long now = System.currentTimeMillis();
        final Context appContext = activity.getApplicationContext();
        final String activityName = com.facebook.internal.Utility.getActivityName(activity);
        final ComponentInfo component = ComponentInfo.Factory.create(activity);

        Runnable r = new Runnable() {
            public void run() {
                if (currentSession == null) {
                    ActivitySession lastSession = ActivitySession.load();
                    if (lastSession != null) {
                        SessionReporter.reportSessionEnd(appContext, activityName, lastSession, appId);
                    }

                    currentSession = new ActivitySession(now, null);

                    currentSession.setComponent(component);

                    SessionReporter.reportSessionStart(appContext, activityName, component, appId);
                }
            }
        };
        executor.execute(r);
    }

    /**
     * The count is bumped and any pending end dropped right away. On the worker, a missing session
     * starts one, and a gap since lastSeen longer than the timeout ends the old session and starts
     * a new one. A gap of over one second only touches the session. Example: with a 60 s timeout,
     * a resume 90 s after the last pause gives 90000 > 60000, so a new session begins.
     */
    public static void onActivityResumed2(final Activity activity) {
        activeActivityCount.incrementAndGet();
        cancelPendingTimeout();

        final long now = lastResumeTime = System.currentTimeMillis();
        final Context appContext = activity.getApplicationContext();
        final String activityName = com.facebook.internal.Utility.getActivityName(activity);

        Runnable r = new Runnable() {
            public void run() {
                if (currentSession == null) {
                    currentSession = new ActivitySession(now, null);
                    SessionReporter.reportSessionStart(appContext, activityName, (ComponentInfo) null, appId);

                } else if (currentSession.getLastSeen() != null) {
                    long lastGap = now - currentSession.getLastSeen();
                    if (lastGap > getSessionTimeout() * 1000) {
                        SessionReporter.reportSessionEnd(appContext, activityName, currentSession, appId);
                        SessionReporter.reportSessionStart(appContext, activityName, (ComponentInfo) null, appId);
                        currentSession = new ActivitySession(now, null);
                    } else if (lastGap > 1000) {
                        currentSession.touch();
                    }
                }
                currentSession.setLastSeen(now);
                currentSession.save();
            }
        };

        executor.execute(r);
    }

    /**
     * Clamps the visible count at zero on an unmatched pause. The worker then records lastSeen,
     * schedules the session end after the timeout if no activity is visible, and logs the seconds
     * since the last resume.
     */
    private static void onActivityPaused2(Activity activity) {
        if (activeActivityCount.decrementAndGet() < 0) {
            activeActivityCount.set(0);
            Log.w(TAG, "Unexpected activity pause without a matching activity resume. " +
                    "Logging data may be incorrect. Make sure you call activateApp from " +
                    "your Application's onCreate method");
        }
        cancelPendingTimeout();
        final long now = System.currentTimeMillis();
        final Context appContext = activity.getApplicationContext();
        final String activityName = com.facebook.internal.Utility.getActivityName(activity);

        Runnable r = new Runnable() {
            public void run() {
                if (currentSession == null) {
                    currentSession = new ActivitySession(now, null);
                }
                currentSession.setLastSeen(now);
                if (activeActivityCount.get() <= 0) {
                    // ends the session unless an activity resumes before the timeout
                    Runnable endSessionImplementation = new Runnable() {
                        public void run() {
                            // Checked again because an activity may have resumed while the timer
                            // ran but too late to cancel it.
                            if (activeActivityCount.get() <= 0) {
                                SessionReporter.reportSessionEnd(appContext, activityName, currentSession, appId);
                                ActivitySession.clear();
                                currentSession = null;
                            }
                            pendingTimeout = null;
                        }
                    };
                    pendingTimeout = executor.schedule(endSessionImplementation,
                            getSessionTimeout(), TimeUnit.SECONDS);
                }

                // Example: a resume at 10000 ms and a pause at 25500 ms give (25500 - 10000) /
                // 1000 = 15 seconds, truncated; the result is 0 when no resume has been seen.
                long resumeTime = lastResumeTime;
                long timeSpent = 0;
                if (resumeTime > 0) {
                    timeSpent = (now - resumeTime) / 1000;
                }

                FacebookAnalytics.logTimeSpentOnView(activityName, timeSpent);
                currentSession.save();
            }
        };
        executor.execute(r);
    }

    /**
     * Takes the timeout in seconds from the Facebook SDK's cached app settings without fetching
     * them; if none are cached it uses TimeConstants.getMinutesPerHour() as the number of seconds.
     */
    private static int getSessionTimeout() {
        com.facebook.internal.FetchedAppSettings settings = com.facebook.internal.FetchedAppSettingsManager.getAppSettingsWithoutQuery(com.facebook.FacebookSdk.getApplicationId());
        if (settings == null) {
            return TimeConstants.getMinutesPerHour();
        }
        return settings.getSessionTimeoutInSeconds();
    }

    private static void cancelPendingTimeout() {
        if (pendingTimeout != null) {
            pendingTimeout.cancel(false);
        }
        pendingTimeout = null;
    }

    /**
     * Only the first call stores the application id and registers the callbacks; later calls, even
     * with another id, do nothing. Created, resumed and paused callbacks each call Hooks.onExit()
     * before the tracker's own handling.
     */
    public static void initialize(Application application, String applicationId) {
        if (initialized.compareAndSet(false, true)) {
            appId = applicationId;
            application.registerActivityLifecycleCallbacks(
                    new Application.ActivityLifecycleCallbacks() {
                        @Override
                        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                            Hooks.onExit();
                            SessionTracker.logActivityCreated(activity);
                        }

                        @Override
                        public void onActivityStarted(Activity activity) {
                        }

                        @Override
                        public void onActivityResumed(Activity activity) {
                            Hooks.onExit();
                            onActivityResumed2(activity);
                        }

                        @Override
                        public void onActivityPaused(Activity activity) {
                            Hooks.onExit();
                            onActivityPaused2(activity);
                        }

                        @Override
                        public void onActivityStopped(Activity activity) {
                            AppEventsLogger.onContextStop();
                        }

                        @Override
                        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                        }

                        @Override
                        public void onActivityDestroyed(Activity activity) {
                        }
                    });
        }
    }

    public static boolean isInitialized() {
        return initialized.get();
    }

    /**
     * Null before any session exists and after a timed-out session has been ended and cleared.
     */
    public static UUID getSessionId() {
        return currentSession != null ? currentSession.getSessionId() : null;
    }
}
