package com.melvabex.sandbox.hook;

import android.content.Context;
import android.os.IInterface;

/**
 * Proxy for the "window" service (IWindowManager). The calls below name the calling package; a
 * sandboxed package there is replaced with the host package, the one the system knows for this
 * process.
 */
public class WindowManagerHook extends BinderHookHandler {

    protected WindowManagerHook(Context context, IInterface origin) {
        super(context, origin, "window");
    }

    @Override
    protected boolean isEnabled() {
        return true;
    }

    @Override
    protected void installHooks() {
        methodHooks.put("overridePendingAppTransition", new SandboxPackageArgHook());
        methodHooks.put("setAppStartingWindow", new SandboxPackageArgHook());
    }
}
