package com.melvabex.sandbox.hook;

import android.content.Context;
import android.os.IInterface;

/**
 * Proxy for the "wifi" service (IWifiManager). The calls below name the calling package; a
 * sandboxed package there is replaced with the host package, the one the system knows for this
 * process.
 */
public class WifiHook extends BinderHookHandler {

    protected WifiHook(Context context, IInterface origin) {
        super(context, origin, "wifi");
    }

    @Override
    protected boolean isEnabled() {
        return true;
    }

    @Override
    protected void installHooks() {
        methodHooks.put("getScanResults", new SandboxPackageArgHook());
        methodHooks.put("getBatchedScanResults", new SandboxPackageArgHook());
        methodHooks.put("getConnectionInfo", new SandboxPackageArgHook());
        methodHooks.put("startScan", new SandboxPackageArgHook());
        methodHooks.put("getConfiguredNetworks", new SandboxPackageArgHook());
        methodHooks.put("setWifiEnabled", new SandboxPackageArgHook());
        methodHooks.put("addOrUpdateNetwork", new SandboxPackageArgHook());
    }
}
