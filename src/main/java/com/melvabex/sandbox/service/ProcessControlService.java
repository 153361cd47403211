package com.melvabex.sandbox.service;

import android.content.ComponentName;
import android.content.Intent;

import java.util.Map;

/**
 * Receives the activity manager's process and package events. The host sets one through
 * AltActivityManager.setDelegate; ServiceForwarder passes the calls on to it.
 */
public interface ProcessControlService {
    int getPackageState(String packageName);

    void setPackageState(String packageName, boolean restore);

    void removeComponent(ComponentName cn);

    String getProcessName();

    int getProcessCount();

    void updateComponent(ComponentName cn);

    void addPackage(String packageName);

    void removePackage(String packageName);

    void startPackage(String packageName);

    void stopPackage(String packageName);

    void putSettings(int userId, Map settings);

    boolean checkPermission(int userId, String packageName, String permission);

    void killPackage(String packageName);

    void refresh();

    void dispatchIntent(int userId, ComponentName cn, Intent si);

    void addComponent(ComponentName cn);

    void putSetting(int userId, int type, String key, String value);
}
