package com.melvabex.sandbox.hook;

import android.content.Context;
import android.os.IInterface;

/**
 * Proxy for the "restrictions" service (IRestrictionsManager). The calls below name the calling package; a
 * sandboxed package there is replaced with the host package, the one the system knows for this
 * process.
 */
public class RestrictionsHook extends BinderHookHandler {

    protected RestrictionsHook(Context context, IInterface origin) {
        super(context, origin, "restrictions");
    }

    @Override
    protected boolean isEnabled() {
        return true;
    }

    @Override
    protected void installHooks() {
        methodHooks.put("getApplicationRestrictions", new SandboxPackageArgHook());
        methodHooks.put("notifyPermissionResponse", new SandboxPackageArgHook());
        methodHooks.put("requestPermission", new SandboxPackageArgHook());
    }
}
