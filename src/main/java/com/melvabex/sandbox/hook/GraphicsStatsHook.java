package com.melvabex.sandbox.hook;

import android.content.Context;
import android.os.IInterface;

/**
 * Proxy for the "graphicsstats" service (IGraphicsStats). The calls below name the calling package; a
 * sandboxed package there is replaced with the host package, the one the system knows for this
 * process.
 */
public class GraphicsStatsHook extends BinderHookHandler {

    protected GraphicsStatsHook(Context context, IInterface origin) {
        super(context, origin, "graphicsstats");
    }

    @Override
    protected boolean isEnabled() {
        return true;
    }

    @Override
    protected void installHooks() {
        methodHooks.put("requestBufferForProcess", new SandboxPackageArgHook());
    }
}
