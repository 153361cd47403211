package com.melvabex.sandbox.hook;

import android.content.Context;
import android.os.IInterface;

/**
 * Proxy for the "media_session" service (ISessionManager). The calls below name the calling package; a
 * sandboxed package there is replaced with the host package, the one the system knows for this
 * process.
 */
public class MediaSessionHook extends BinderHookHandler {

    protected MediaSessionHook(Context context, IInterface origin) {
        super(context, origin, "media_session");
    }

    @Override
    protected boolean isEnabled() {
        return true;
    }

    @Override
    protected void installHooks() {
        methodHooks.put("createSession", new SandboxPackageArgHook());
        methodHooks.put("dispatchMediaKeyEvent", new SandboxPackageArgHook());
        methodHooks.put("dispatchVolumeKeyEvent", new SandboxPackageArgHook());
        methodHooks.put("dispatchAdjustVolume", new SandboxPackageArgHook());
    }
}
