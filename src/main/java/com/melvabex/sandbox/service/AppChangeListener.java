package com.melvabex.sandbox.service;

/**
 * Told by AltPackageManager when a package of the sandbox is installed, updated, changed or
 * removed, for all users or for one user.
 */
public interface AppChangeListener {
    void onPackageInstalled(String packageName);

    void onPackageUpdated(String packageName);

    void onPackageChanged(String packageName);

    void onPackageUninstalled(String packageName);

    void onPackageRemoved(String packageName, boolean clearData);

    void onPackageInstalledAsUser(int userId, String packageName);

    void onPackageAddedAsUser(int userId, String packageName, boolean clearData);

    void onPackageUninstalledAsUser(int userId, String packageName);

    void onPackageRemovedAsUser(int userId, String packageName, boolean clearData);
}
