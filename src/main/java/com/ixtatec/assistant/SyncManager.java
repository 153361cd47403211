/*
 * Forwards the Android sync-framework calls of a virtualized app to a remote IContentService2,
 * tagging each call with the virtual uid that AltClientProcess.getVuid() reports at that moment.
 * One shared instance is created by init and later fetched with getInstance, so init must run
 * first. Only RemoteException is caught; any other exception from the service reaches the caller.
 * The fallback value differs per query, so callers should check which one their method uses.
 */
package com.ixtatec.assistant;

import android.accounts.Account;
import android.content.ISyncStatusObserver;
import android.content.PeriodicSync;
import android.content.SyncInfo;
import android.content.SyncRequest;
import android.os.Bundle;
import android.os.RemoteException;

import com.melvabex.sandbox.alt.client.AltClientProcess;
import com.melvabex.sandbox.sync.account.IContentService2;

import java.util.ArrayList;
import java.util.List;

/**
 * Client-side wrapper around the sandbox content service. Every call passes the
 * caller's virtual uid; remote failures are logged and a default value is returned.
 */
public class SyncManager {

    /**
     * Stays null until the first init call, and is never replaced after that.
     */
    private static SyncManager instance;

    /**
     * Assigned once in the constructor and used by every method without a null check.
     */
    private IContentService2 service;

    private SyncManager(IContentService2 service) {
        this.service = service;
    }

    /**
     * Returns null if init has not been called yet.
     */
    public static SyncManager getInstance() {
        return instance;
    }

    /**
     * Only the first call has any effect: later calls are ignored, even if they pass a different
     * service.
     */
    public static void init(IContentService2 service) {
        if (instance == null) {
            instance = new SyncManager(service);
        }
    }

    /**
     * The virtual uid is read at registration time, so removeStatusObserver sends whatever uid is
     * current when it is called.
     */
    public void addStatusObserver(int mask, ISyncStatusObserver callback) {
        try {
            service.addStatusObserver(AltClientProcess.getVuid(), mask, callback);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void cancelSync(Account account, String authority) {
        try {
            service.cancelSync(AltClientProcess.getVuid(), account, authority);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The syncable value is forwarded unchanged, with no range check here.
     */
    public void setIsSyncable(Account account, String authority, int syncable) {
        try {
            service.setIsSyncable(AltClientProcess.getVuid(), account, authority, syncable);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The extras bundle is passed through as given, and null is not replaced.
     */
    public void requestSync(Account account, String authority, Bundle extras) {
        try {
            service.requestSync(AltClientProcess.getVuid(), account, authority, extras);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * pollFrequency is forwarded as is, with no unit conversion or minimum applied.
     */
    public void addPeriodicSync(Account account, String authority, Bundle extras, long pollFrequency) {
        try {
            service.addPeriodicSync(AltClientProcess.getVuid(), account, authority, extras, pollFrequency);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void setSyncAutomatically(Account account, String providerName, boolean sync) {
        try {
            service.setSyncAutomatically(AltClientProcess.getVuid(), account, providerName, sync);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void removeStatusObserver(ISyncStatusObserver callback) {
        try {
            service.removeStatusObserver(AltClientProcess.getVuid(), callback);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void scheduleSync(SyncRequest request) {
        try {
            service.scheduleSync(AltClientProcess.getVuid(), request);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The flag is sent with the current virtual uid rather than applied device-wide by this class.
     */
    public void setMasterSyncAutomatically(boolean flag) {
        try {
            service.setMasterSyncAutomatically(AltClientProcess.getVuid(), flag);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives null, not an empty array, when the remote call fails, so callers must null-check the
     * result.
     */
    public String[] getSyncAdapterPackagesForAuthority(String authority) {
        String[] packages = null;
        try {
            packages = service.getSyncAdapterPackagesForAuthority(AltClientProcess.getVuid(), authority);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return packages;
    }

    /**
     * The empty list is returned only if the call throws; on success, the service's own list
     * object is returned directly.
     */
    public List<SyncInfo> getCurrentSyncs() {
        List<SyncInfo> result = new ArrayList<>();
        try {
            result = service.getCurrentSyncs(AltClientProcess.getVuid());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    public void cancelSyncWithExtras(Account account, String providerName, Bundle extras) {
        try {
            service.cancelSyncWithExtras(AltClientProcess.getVuid(), account, providerName, extras);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void cancelRequest(SyncRequest request) {
        try {
            service.cancelRequest(AltClientProcess.getVuid(), request);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports false when the service cannot be reached, the same answer as "no active sync".
     */
    public boolean isSyncActive(Account account, String authority) {
        boolean result = false;
        try {
            result = service.isSyncActive(AltClientProcess.getVuid(), account, authority);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Like getCurrentSyncs, this falls back to a new empty list only on RemoteException.
     */
    public List<PeriodicSync> getPeriodicSyncs(Account account, String providerName) {
        List<PeriodicSync> result = new ArrayList<>();
        try {
            result = service.getPeriodicSyncs(AltClientProcess.getVuid(), account, providerName);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Defaults to true on failure, unlike the other boolean queries here, which default to false.
     */
    public boolean isMasterSyncAutomatically() {
        boolean result = true;
        try {
            result = service.isMasterSyncAutomatically(AltClientProcess.getVuid());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns -1 when the remote call fails; in ContentResolver's convention, a negative syncable
     * value means the state is unknown.
     */
    public int getIsSyncable(Account account, String providerName) {
        int result = -1;
        try {
            result = service.getIsSyncable(AltClientProcess.getVuid(), account, providerName);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Gives false on failure, so a lost connection looks the same as automatic sync being off.
     */
    public boolean getSyncAutomatically(Account account, String providerName) {
        boolean result = false;
        try {
            result = service.getSyncAutomatically(AltClientProcess.getVuid(), account, providerName);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Gives false on failure, the same as "nothing pending".
     */
    public boolean isSyncPending(Account account, String authority) {
        boolean result = false;
        try {
            result = service.isSyncPending(AltClientProcess.getVuid(), account, authority);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }
}
