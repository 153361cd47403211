/*
 * Abstracts the host application for the sandbox service, giving its identity, build and mode
 * flags, current user, settings listener and a factory for pending intents.
 */
package com.melvabex.sandbox.service;

import android.app.PendingIntent;

import com.melvabex.sandbox.utilities.ConfigPreferences;

public interface SandboxHost {
    PendingIntent createPendingIntent(int scope, String creatorPackage, int uid, String action, PendingIntent originalIntent);

    int getAppVersion();

    
    String getHostPackage();
    
    int getUserId();
    boolean isDebuggable();

    boolean isSandboxed();

    ConfigPreferences.ConfigListener getSettings();
}
