package com.melvabex.sandbox.hook;

import android.content.Context;
import android.os.IInterface;

/**
 * Proxy for the "vibrator" service (IVibratorService). The calls below name the calling package; a
 * sandboxed package there is replaced with the host package, the one the system knows for this
 * process.
 * The uid passed before the package is replaced with this process's uid as well.
 */
public class VibratorHook extends BinderHookHandler {

    protected VibratorHook(Context context, IInterface origin) {
        super(context, origin, "vibrator");
    }

    @Override
    protected boolean isEnabled() {
        return true;
    }

    @Override
    protected void installHooks() {
        methodHooks.put("vibrate", new SandboxPackageArgHook(true));
        methodHooks.put("vibratePattern", new SandboxPackageArgHook(true));
    }
}
