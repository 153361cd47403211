package com.melvabex.sandbox.hook;

import android.content.Context;
import android.os.IInterface;

/**
 * Proxy for the "backup" service (IBackupManager). The calls below name the calling package; a
 * sandboxed package there is replaced with the host package, the one the system knows for this
 * process.
 */
public class BackupHook extends BinderHookHandler {

    protected BackupHook(Context context, IInterface origin) {
        super(context, origin, "backup");
    }

    @Override
    protected boolean isEnabled() {
        return true;
    }

    @Override
    protected void installHooks() {
        methodHooks.put("dataChanged", new SandboxPackageArgHook());
        methodHooks.put("dataChangedForUser", new SandboxPackageArgHook());
        methodHooks.put("getAvailableRestoreTokenForUser", new SandboxPackageArgHook());
    }
}
