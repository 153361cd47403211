package com.melvabex.sandbox.hook;

import android.content.Context;
import android.os.IInterface;

/**
 * Proxy for the "phone" service (ITelephony). The calls below name the calling package; a
 * sandboxed package there is replaced with the host package, the one the system knows for this
 * process.
 */
public class TelephonyHook extends BinderHookHandler {

    protected TelephonyHook(Context context, IInterface origin) {
        super(context, origin, "phone");
    }

    @Override
    protected boolean isEnabled() {
        return true;
    }

    @Override
    protected void installHooks() {
        methodHooks.put("getDeviceId", new SandboxPackageArgHook());
        methodHooks.put("getDeviceIdWithFeature", new SandboxPackageArgHook());
        methodHooks.put("getImeiForSlot", new SandboxPackageArgHook());
        methodHooks.put("getMeidForSlot", new SandboxPackageArgHook());
        methodHooks.put("getLine1NumberForDisplay", new SandboxPackageArgHook());
        methodHooks.put("getCellLocation", new SandboxPackageArgHook());
        methodHooks.put("getAllCellInfo", new SandboxPackageArgHook());
        methodHooks.put("getNeighboringCellInfo", new SandboxPackageArgHook());
        methodHooks.put("getCallStateForSubscription", new SandboxPackageArgHook());
        methodHooks.put("getDataNetworkType", new SandboxPackageArgHook());
        methodHooks.put("getDataNetworkTypeForSubscriber", new SandboxPackageArgHook());
        methodHooks.put("getNetworkTypeForSubscriber", new SandboxPackageArgHook());
        methodHooks.put("getVoiceNetworkTypeForSubscriber", new SandboxPackageArgHook());
        methodHooks.put("getServiceStateForSubscriber", new SandboxPackageArgHook());
    }
}
