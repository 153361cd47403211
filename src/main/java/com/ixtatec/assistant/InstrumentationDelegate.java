package com.ixtatec.assistant;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * The Instrumentation the client puts into ActivityThread in place of the process's own one
 * (ContextHolder.hookInstrumentation). Every call goes on to the original; the registered
 * listeners are told before and after the application and activity lifecycle calls, and may make
 * an activity themselves.
 */
public class InstrumentationDelegate extends Instrumentation {

    /**
     * Told around the lifecycle calls that pass through the delegate.
     */
    public interface LifecycleListener {
        /**
         * Returns the activity to use for className, or null to let the original make it.
         */
        Activity createActivity(String className, Intent intent);

        void preApplicationCreate(Application application);

        void postApplicationCreate(Application application);

        void preCreate(Activity activity, Bundle bundle);

        void postCreate(Activity activity, Bundle bundle);

        void postStart(Activity activity);

        void preResume(Activity activity);

        void postResume(Activity activity);

        void preNewIntent(Activity activity, Intent intent);

        void postNewIntent(Activity activity, Intent intent);

        void prePause(Activity activity);

        void postPause(Activity activity);

        void postStop(Activity activity);

        void preDestroy(Activity activity);

        void postDestroy(Activity activity);
    }

    private static InstrumentationDelegate instance;

    private final Instrumentation base;
    private final List<LifecycleListener> listeners = new ArrayList<LifecycleListener>();

    private InstrumentationDelegate(Instrumentation base) {
        this.base = base;
    }

    /**
     * Makes the delegate for base. A delegate made earlier keeps its listeners: they move to the
     * new one.
     */
    public static synchronized void install(Instrumentation base) {
        InstrumentationDelegate delegate = new InstrumentationDelegate(base);
        if (instance != null) {
            delegate.listeners.addAll(instance.listeners);
        }
        instance = delegate;
    }

    public static InstrumentationDelegate getInstance() {
        return instance;
    }

    public void addListener(LifecycleListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    private LifecycleListener[] listeners() {
        synchronized (listeners) {
            return listeners.toArray(new LifecycleListener[listeners.size()]);
        }
    }

    @Override
    public Activity newActivity(ClassLoader cl, String className, Intent intent)
            throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        for (LifecycleListener listener : listeners()) {
            Activity activity = listener.createActivity(className, intent);
            if (activity != null) {
                return activity;
            }
        }
        return base.newActivity(cl, className, intent);
    }

    @Override
    public void finish(int resultCode, Bundle results) {
        base.finish(resultCode, results);
    }

    @Override
    public void callApplicationOnCreate(Application app) {
        for (LifecycleListener listener : listeners()) {
            listener.preApplicationCreate(app);
        }
        base.callApplicationOnCreate(app);
        for (LifecycleListener listener : listeners()) {
            listener.postApplicationCreate(app);
        }
    }

    @Override
    public void callActivityOnCreate(Activity activity, Bundle icicle) {
        for (LifecycleListener listener : listeners()) {
            listener.preCreate(activity, icicle);
        }
        base.callActivityOnCreate(activity, icicle);
        for (LifecycleListener listener : listeners()) {
            listener.postCreate(activity, icicle);
        }
    }

    @Override
    public void callActivityOnStart(Activity activity) {
        base.callActivityOnStart(activity);
        for (LifecycleListener listener : listeners()) {
            listener.postStart(activity);
        }
    }

    @Override
    public void callActivityOnResume(Activity activity) {
        for (LifecycleListener listener : listeners()) {
            listener.preResume(activity);
        }
        base.callActivityOnResume(activity);
        for (LifecycleListener listener : listeners()) {
            listener.postResume(activity);
        }
    }

    @Override
    public void callActivityOnNewIntent(Activity activity, Intent intent) {
        for (LifecycleListener listener : listeners()) {
            listener.preNewIntent(activity, intent);
        }
        base.callActivityOnNewIntent(activity, intent);
        for (LifecycleListener listener : listeners()) {
            listener.postNewIntent(activity, intent);
        }
    }

    @Override
    public void callActivityOnPause(Activity activity) {
        for (LifecycleListener listener : listeners()) {
            listener.prePause(activity);
        }
        base.callActivityOnPause(activity);
        for (LifecycleListener listener : listeners()) {
            listener.postPause(activity);
        }
    }

    @Override
    public void callActivityOnStop(Activity activity) {
        base.callActivityOnStop(activity);
        for (LifecycleListener listener : listeners()) {
            listener.postStop(activity);
        }
    }

    @Override
    public void callActivityOnDestroy(Activity activity) {
        for (LifecycleListener listener : listeners()) {
            listener.preDestroy(activity);
        }
        base.callActivityOnDestroy(activity);
        for (LifecycleListener listener : listeners()) {
            listener.postDestroy(activity);
        }
    }
}
