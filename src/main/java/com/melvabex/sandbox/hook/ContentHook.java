package com.melvabex.sandbox.hook;

import android.content.Context;
import android.os.IInterface;

/**
 * Proxy for the "content" service (IContentService). The calls below name the calling package; a
 * sandboxed package there is replaced with the host package, the one the system knows for this
 * process.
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
        methodHooks.put("requestSync", new SandboxPackageArgHook());
        methodHooks.put("sync", new SandboxPackageArgHook());
        methodHooks.put("syncAsUser", new SandboxPackageArgHook());
    }
}
