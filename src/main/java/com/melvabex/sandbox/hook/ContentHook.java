package com.melvabex.sandbox.hook;

import android.accounts.Account;
import android.content.ISyncStatusObserver;
import android.content.Context;
import android.content.SyncRequest;
import android.os.Bundle;
import android.os.IInterface;

import com.ixtatec.assistant.SyncManager;

import java.lang.reflect.Method;

/**
 * Proxy for the "content" service (IContentService). A sandboxed app's accounts and sync adapters
 * live in the sandbox, so its sync calls go to the sandbox's sync manager; change notifications
 * still reach the system, under the host package.
 */
public class ContentHook extends BinderHookHandler {

    protected ContentHook(Context context, IInterface origin) {
        super(context, origin, "content");
    }

    @Override
    protected boolean isEnabled() {
        return true;
    }

    @Override
    protected void installHooks() {
        methodHooks.put("notifyChange", new SandboxPackageArgHook());
        String[] syncMethods = {
                "requestSync", "sync", "syncAsUser", "cancelSync", "cancelRequest",
                "getSyncAutomatically", "setSyncAutomatically", "getPeriodicSyncs", "addPeriodicSync",
                "getIsSyncable", "setIsSyncable", "setMasterSyncAutomatically",
                "getMasterSyncAutomatically", "getCurrentSyncs", "isSyncActive", "isSyncPending",
                "getSyncAdapterPackagesForAuthorityAsUser", "addStatusChangeListener",
                "removeStatusChangeListener", "cancelSyncAsUser", "getSyncAutomaticallyAsUser",
                "setSyncAutomaticallyAsUser", "getIsSyncableAsUser", "setIsSyncableAsUser",
                "setMasterSyncAutomaticallyAsUser", "getMasterSyncAutomaticallyAsUser",
                "getCurrentSyncsAsUser", "isSyncPendingAsUser",
        };
        for (String name : syncMethods) {
            methodHooks.put(name, new SyncRedirectHook());
        }
    }

    /**
     * Answers a sync call from the sandbox's sync manager. Before the sandbox's client is set up
     * (no sync manager yet) the call reaches the system with the calling package swapped.
     */
    private static class SyncRedirectHook extends SandboxPackageArgHook {
        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context context) {
            SyncManager syncManager = SyncManager.getInstance();
            if (syncManager == null) {
                return super.beforeInvoke(receiver, method, args, context);
            }
            String name = method.getName();
            // The per-user forms (ContentResolver's way from Android 4.2 on) take the same
            // arguments first and the user id after them.
            if (name.endsWith("AsUser") && !"syncAsUser".equals(name)
                    && !"getSyncAdapterPackagesForAuthorityAsUser".equals(name)) {
                name = name.substring(0, name.length() - "AsUser".length());
            }
            Object result = null;
            if ("requestSync".equals(name)) {
                syncManager.requestSync((Account) args[0], (String) args[1], (Bundle) args[2]);
            } else if ("sync".equals(name) || "syncAsUser".equals(name)) {
                syncManager.scheduleSync((SyncRequest) args[0]);
            } else if ("cancelSync".equals(name)) {
                syncManager.cancelSync((Account) args[0], (String) args[1]);
            } else if ("cancelRequest".equals(name)) {
                syncManager.cancelRequest((SyncRequest) args[0]);
            } else if ("getSyncAutomatically".equals(name)) {
                result = syncManager.getSyncAutomatically((Account) args[0], (String) args[1]);
            } else if ("setSyncAutomatically".equals(name)) {
                syncManager.setSyncAutomatically((Account) args[0], (String) args[1], (Boolean) args[2]);
            } else if ("getPeriodicSyncs".equals(name)) {
                result = syncManager.getPeriodicSyncs((Account) args[0], (String) args[1]);
            } else if ("addPeriodicSync".equals(name)) {
                syncManager.addPeriodicSync((Account) args[0], (String) args[1], (Bundle) args[2],
                        (Long) args[3]);
            } else if ("getIsSyncable".equals(name)) {
                result = syncManager.getIsSyncable((Account) args[0], (String) args[1]);
            } else if ("setIsSyncable".equals(name)) {
                syncManager.setIsSyncable((Account) args[0], (String) args[1], (Integer) args[2]);
            } else if ("setMasterSyncAutomatically".equals(name)) {
                syncManager.setMasterSyncAutomatically((Boolean) args[0]);
            } else if ("getMasterSyncAutomatically".equals(name)) {
                result = syncManager.isMasterSyncAutomatically();
            } else if ("getCurrentSyncs".equals(name)) {
                result = syncManager.getCurrentSyncs();
            } else if ("isSyncActive".equals(name)) {
                result = syncManager.isSyncActive((Account) args[0], (String) args[1]);
            } else if ("isSyncPending".equals(name)) {
                result = syncManager.isSyncPending((Account) args[0], (String) args[1]);
            } else if ("getSyncAdapterPackagesForAuthorityAsUser".equals(name)) {
                result = syncManager.getSyncAdapterPackagesForAuthority((String) args[0]);
            } else if ("addStatusChangeListener".equals(name)) {
                syncManager.addStatusObserver((Integer) args[0], (ISyncStatusObserver) args[1]);
            } else if ("removeStatusChangeListener".equals(name)) {
                syncManager.removeStatusObserver((ISyncStatusObserver) args[0]);
            }
            storeResult(result);
            return true;
        }
    }
}
