package com.melvabex.sandbox.hook;

import android.content.Context;
import android.os.Build;
import android.os.IInterface;

/**
 * Proxy for the Bluetooth service: IBluetoothManager under "bluetooth_manager" from
 * JELLY_BEAN_MR1 on, IBluetooth under "bluetooth" before that. Turning Bluetooth on or off names
 * the calling package, which is replaced with the host package when it is a sandboxed one.
 */
public class BluetoothHook extends BinderHookHandler {
    public static final String serviceName = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
            ? "bluetooth_manager" : "bluetooth";

    protected BluetoothHook(Context context, IInterface origin) {
        super(context, origin, serviceName);
    }

    @Override
    protected boolean isEnabled() {
        return true;
    }

    @Override
    protected void installHooks() {
        methodHooks.put("enable", new SandboxPackageArgHook());
        methodHooks.put("enableNoAutoConnect", new SandboxPackageArgHook());
        methodHooks.put("disable", new SandboxPackageArgHook());
    }
}
