package com.melvabex.sandbox.hook;

import android.content.Context;
import android.os.IInterface;

/**
 * Proxy for the "clipboard" service (IClipboard). The calls below name the calling package; a
 * sandboxed package there is replaced with the host package, the one the system knows for this
 * process.
 */
public class ClipboardHook extends BinderHookHandler {

    protected ClipboardHook(Context context, IInterface origin) {
        super(context, origin, "clipboard");
    }

    @Override
    protected boolean isEnabled() {
        return true;
    }

    @Override
    protected void installHooks() {
        methodHooks.put("setPrimaryClip", new SandboxPackageArgHook());
        methodHooks.put("setPrimaryClipAsPackage", new SandboxPackageArgHook());
        methodHooks.put("clearPrimaryClip", new SandboxPackageArgHook());
        methodHooks.put("getPrimaryClip", new SandboxPackageArgHook());
        methodHooks.put("getPrimaryClipDescription", new SandboxPackageArgHook());
        methodHooks.put("hasPrimaryClip", new SandboxPackageArgHook());
        methodHooks.put("addPrimaryClipChangedListener", new SandboxPackageArgHook());
        methodHooks.put("removePrimaryClipChangedListener", new SandboxPackageArgHook());
        methodHooks.put("hasClipboardText", new SandboxPackageArgHook());
        methodHooks.put("getPrimaryClipSource", new SandboxPackageArgHook());
    }
}
