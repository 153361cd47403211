package com.melvabex.sandbox.hook;

import android.content.Context;
import android.os.IInterface;

/**
 * Proxy for the "dropbox" service (IDropBoxManagerService). The calls below name the calling package; a
 * sandboxed package there is replaced with the host package, the one the system knows for this
 * process.
 */
public class DropboxHook extends BinderHookHandler {

    protected DropboxHook(Context context, IInterface origin) {
        super(context, origin, "dropbox");
    }

    @Override
    protected boolean isEnabled() {
        return true;
    }

    @Override
    protected void installHooks() {
        methodHooks.put("getNextEntry", new SandboxPackageArgHook());
        methodHooks.put("getNextEntryWithAttribution", new SandboxPackageArgHook());
    }
}
