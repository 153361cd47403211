package com.melvabex.sandbox;

import android.app.Application;

import com.melvabex.sandbox.r.android.app.ActivityThread;

/**
 * The host side of the engine: getApplication gives the host's Application, which the engine
 * reads as its SandboxHost (com.melvabex.sandbox.service.SandboxHost).
 */
public class SandboxLauncher {

    /**
     * The current process's Application, taken from its ActivityThread; null before one is made.
     */
    public static Application getApplication() {
        Object activityThread = ActivityThread.currentActivityThread.invoke();
        return activityThread != null ? ActivityThread.mInitialApplication.get(activityThread) : null;
    }
}
