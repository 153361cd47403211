/*
 * Forwards each ProcessControlService call to the delegate given to setDelegate, running it with
 * the Binder calling identity cleared and then restored. When no delegate is set, methods that
 * return a value give 0, an empty string or false, and void methods return at once.
 */
package com.melvabex.sandbox.service;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;

import java.util.Map;

/**
 * Passes the activity manager's events to the delegate the host set; without one, calls do nothing.
 */
public class ServiceForwarder implements ProcessControlService {

    /**
     * Null until setDelegate is called, and checked at the start of every forwarding method.
     */
    private ProcessControlService delegate;

    @Override
    public int getPackageState(String packageName) {
        if (delegate == null) {
            return 0;
        }

        // clearCallingIdentity makes the delegate see this process as the caller instead of the
        // remote client. The returned token must be handed back to restoreCallingIdentity.
        long ident = Binder.clearCallingIdentity();
        try {
            return delegate.getPackageState(packageName);
        } finally {
            // Restoring in finally puts the caller's identity back even when the delegate throws.
            Binder.restoreCallingIdentity(ident);
        }
    }

    @Override
    public void setPackageState(String packageName, boolean restore) {
        if (delegate == null) {
            return;
        }

        long ident = Binder.clearCallingIdentity();
        delegate.setPackageState(packageName, restore);
        Binder.restoreCallingIdentity(ident);
    }

    @Override
    public void removeComponent(ComponentName cn) {
        if (delegate == null) {
            return;
        }

        long ident = Binder.clearCallingIdentity();
        delegate.removeComponent(cn);
        Binder.restoreCallingIdentity(ident);
    }

    /**
     * Without a delegate the process name is reported as an empty string rather than null.
     */
    @Override
    public String getProcessName() {
        if (delegate == null) {
            return "";
        }

        long ident = Binder.clearCallingIdentity();
        try {
            return delegate.getProcessName();
        } finally {
            Binder.restoreCallingIdentity(ident);
        }
    }

    @Override
    public int getProcessCount() {
        if (delegate == null) {
            return 0;
        }

        long ident = Binder.clearCallingIdentity();
        try {
            return delegate.getProcessCount();
        } finally {
            Binder.restoreCallingIdentity(ident);
        }
    }

    @Override
    public void updateComponent(ComponentName cn) {
        if (delegate == null) {
            return;
        }

        long ident = Binder.clearCallingIdentity();
        delegate.updateComponent(cn);
        Binder.restoreCallingIdentity(ident);
    }

    @Override
    public void addPackage(String packageName) {
        if (delegate == null) {
            return;
        }

        long ident = Binder.clearCallingIdentity();
        delegate.addPackage(packageName);
        Binder.restoreCallingIdentity(ident);
    }

    @Override
    public void removePackage(String packageName) {
        if (delegate == null) {
            return;
        }

        long ident = Binder.clearCallingIdentity();
        delegate.removePackage(packageName);
        Binder.restoreCallingIdentity(ident);
    }

    @Override
    public void startPackage(String packageName) {
        if (delegate == null) {
            return;
        }

        long ident = Binder.clearCallingIdentity();
        delegate.startPackage(packageName);
        Binder.restoreCallingIdentity(ident);
    }

    @Override
    public void stopPackage(String packageName) {
        if (delegate == null) {
            return;
        }

        long ident = Binder.clearCallingIdentity();
        delegate.stopPackage(packageName);
        Binder.restoreCallingIdentity(ident);
    }

    @Override
    public void putSettings(int userId, Map settings) {
        if (delegate == null) {
            return;
        }

        long ident = Binder.clearCallingIdentity();
        delegate.putSettings(userId, settings);
        Binder.restoreCallingIdentity(ident);
    }

    @Override
    public boolean checkPermission(int userId, String packageName, String permission) {
        if (delegate == null) {
            return false;
        }

        long ident = Binder.clearCallingIdentity();
        try {
            return delegate.checkPermission(userId, packageName, permission);
        } finally {
            Binder.restoreCallingIdentity(ident);
        }
    }

    @Override
    public void killPackage(String packageName) {
        if (delegate == null) {
            return;
        }

        long ident = Binder.clearCallingIdentity();
        delegate.killPackage(packageName);
        Binder.restoreCallingIdentity(ident);
    }

    @Override
    public void refresh() {
        if (delegate == null) {
            return;
        }

        long ident = Binder.clearCallingIdentity();
        delegate.refresh();
        Binder.restoreCallingIdentity(ident);
    }

    @Override
    public void dispatchIntent(int userId, ComponentName cn, Intent si) {
        if (delegate == null) {
            return;
        }

        long ident = Binder.clearCallingIdentity();
        delegate.dispatchIntent(userId, cn, si);
        Binder.restoreCallingIdentity(ident);
    }

    @Override
    public void addComponent(ComponentName cn) {
        if (delegate == null) {
            return;
        }

        long ident = Binder.clearCallingIdentity();
        delegate.addComponent(cn);
        Binder.restoreCallingIdentity(ident);
    }

    @Override
    public void putSetting(int userId, int type, String key, String value) {
        if (delegate == null) {
            return;
        }

        long ident = Binder.clearCallingIdentity();
        delegate.putSetting(userId, type, key, value);
        Binder.restoreCallingIdentity(ident);
    }

    /**
     * Replaces the delegate used by later calls; passing null returns every method to its
     * no-delegate default.
     */
    public void setDelegate(ProcessControlService delegate) {
        this.delegate = delegate;
    }
}
