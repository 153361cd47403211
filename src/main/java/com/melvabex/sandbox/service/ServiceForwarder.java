package com.melvabex.sandbox.service;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;

import java.util.Map;

public class ServiceForwarder implements ProcessControlService {

    private ProcessControlService delegate;

    @Override
    public int getPackageState(String packageName) {
        long ident = Binder.clearCallingIdentity();
        try {
            return delegate.getPackageState(packageName);
        } finally {
            Binder.restoreCallingIdentity(ident);
        }
    }

    @Override
    public void setPackageState(String packageName, boolean restore) {
        long ident = Binder.clearCallingIdentity();
        delegate.setPackageState(packageName, restore);
        Binder.restoreCallingIdentity(ident);
    }

    @Override
    public void removeComponent(ComponentName cn) {
        long ident = Binder.clearCallingIdentity();
        delegate.removeComponent(cn);
        Binder.restoreCallingIdentity(ident);
    }

    @Override
    public String getProcessName() {
        long ident = Binder.clearCallingIdentity();
        try {
            return delegate.getProcessName();
        } finally {
            Binder.restoreCallingIdentity(ident);
        }
    }

    @Override
    public int getProcessCount() {
        long ident = Binder.clearCallingIdentity();
        try {
            return delegate.getProcessCount();
        } finally {
            Binder.restoreCallingIdentity(ident);
        }
    }

    @Override
    public void updateComponent(ComponentName cn) {
        long ident = Binder.clearCallingIdentity();
        delegate.updateComponent(cn);
        Binder.restoreCallingIdentity(ident);
    }

    @Override
    public void addPackage(String packageName) {
        long ident = Binder.clearCallingIdentity();
        delegate.addPackage(packageName);
        Binder.restoreCallingIdentity(ident);
    }

    @Override
    public void removePackage(String packageName) {
        long ident = Binder.clearCallingIdentity();
        delegate.removePackage(packageName);
        Binder.restoreCallingIdentity(ident);
    }

    @Override
    public void startPackage(String packageName) {
        long ident = Binder.clearCallingIdentity();
        delegate.startPackage(packageName);
        Binder.restoreCallingIdentity(ident);
    }

    @Override
    public void stopPackage(String packageName) {
        long ident = Binder.clearCallingIdentity();
        delegate.stopPackage(packageName);
        Binder.restoreCallingIdentity(ident);
    }

    @Override
    public void putSettings(int userId, Map settings) {
        long ident = Binder.clearCallingIdentity();
        delegate.putSettings(userId, settings);
        Binder.restoreCallingIdentity(ident);
    }

    @Override
    public boolean checkPermission(int userId, String packageName, String permission) {
        long ident = Binder.clearCallingIdentity();
        try {
            return delegate.checkPermission(userId, packageName, permission);
        } finally {
            Binder.restoreCallingIdentity(ident);
        }
    }

    @Override
    public void killPackage(String packageName) {
        long ident = Binder.clearCallingIdentity();
        delegate.killPackage(packageName);
        Binder.restoreCallingIdentity(ident);
    }

    @Override
    public void refresh() {
        long ident = Binder.clearCallingIdentity();
        delegate.refresh();
        Binder.restoreCallingIdentity(ident);
    }

    @Override
    public void dispatchIntent(int userId, ComponentName cn, Intent si) {
        long ident = Binder.clearCallingIdentity();
        delegate.dispatchIntent(userId, cn, si);
        Binder.restoreCallingIdentity(ident);
    }

    @Override
    public void addComponent(ComponentName cn) {
        long ident = Binder.clearCallingIdentity();
        delegate.addComponent(cn);
        Binder.restoreCallingIdentity(ident);
    }

    @Override
    public void putSetting(int userId, int type, String key, String value) {
        long ident = Binder.clearCallingIdentity();
        delegate.putSetting(userId, type, key, value);
        Binder.restoreCallingIdentity(ident);
    }

    public void setDelegate(ProcessControlService delegate) {
        this.delegate = delegate;
    }
}
