package com.melvabex.sandbox.hook;

import android.content.Context;
import android.os.IInterface;

/**
 * Proxy for the "user" service (IUserManager). The calls below name the calling package; a
 * sandboxed package there is replaced with the host package, the one the system knows for this
 * process.
 */
public class UserManagerHook extends BinderHookHandler {

    protected UserManagerHook(Context context, IInterface origin) {
        super(context, origin, "user");
    }

    @Override
    protected boolean isEnabled() {
        return true;
    }

    @Override
    protected void installHooks() {
        methodHooks.put("getApplicationRestrictions", new SandboxPackageArgHook());
        methodHooks.put("getApplicationRestrictionsForUser", new SandboxPackageArgHook());
        methodHooks.put("setApplicationRestrictions", new SandboxPackageArgHook());
    }
}
