package com.melvabex.sandbox.service;

/**
 * Told by AltActivityManager when a sandboxed package moves between started and stopped for a
 * sandbox user (see AltActivityManager.addServiceListener).
 */
public interface AltServiceListener {
    void onPackageStarted(int userId, String packageName);

    void onPackageStopped(int userId, String packageName);
}
