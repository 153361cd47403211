package com.melvabex.sandbox.hook;

import android.content.Context;
import android.os.IInterface;

/**
 * Proxy for the "telephony.registry" service (ITelephonyRegistry). The calls below name the calling package; a
 * sandboxed package there is replaced with the host package, the one the system knows for this
 * process.
 */
public class TelephonyRegistryHook extends BinderHookHandler {

    protected TelephonyRegistryHook(Context context, IInterface origin) {
        super(context, origin, "telephony.registry");
    }

    @Override
    protected boolean isEnabled() {
        return true;
    }

    @Override
    protected void installHooks() {
        methodHooks.put("listen", new SandboxPackageArgHook());
        methodHooks.put("listenForSubscriber", new SandboxPackageArgHook());
        methodHooks.put("listenWithEventList", new SandboxPackageArgHook());
        methodHooks.put("addOnSubscriptionsChangedListener", new SandboxPackageArgHook());
        methodHooks.put("addOnOpportunisticSubscriptionsChangedListener", new SandboxPackageArgHook());
    }
}
