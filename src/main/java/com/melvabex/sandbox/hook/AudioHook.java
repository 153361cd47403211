package com.melvabex.sandbox.hook;

import android.content.Context;
import android.os.IInterface;

/**
 * Proxy for the "audio" service (IAudioService). The calls below name the calling package; a
 * sandboxed package there is replaced with the host package, the one the system knows for this
 * process.
 */
public class AudioHook extends BinderHookHandler {

    protected AudioHook(Context context, IInterface origin) {
        super(context, origin, "audio");
    }

    @Override
    protected boolean isEnabled() {
        return true;
    }

    @Override
    protected void installHooks() {
        methodHooks.put("adjustStreamVolume", new SandboxPackageArgHook());
        methodHooks.put("adjustStreamVolumeWithAttribution", new SandboxPackageArgHook());
        methodHooks.put("adjustSuggestedStreamVolume", new SandboxPackageArgHook());
        methodHooks.put("setStreamVolume", new SandboxPackageArgHook());
        methodHooks.put("setStreamVolumeWithAttribution", new SandboxPackageArgHook());
        methodHooks.put("setMasterMute", new SandboxPackageArgHook());
        methodHooks.put("setMicrophoneMute", new SandboxPackageArgHook());
        methodHooks.put("requestAudioFocus", new SandboxPackageArgHook());
        methodHooks.put("abandonAudioFocus", new SandboxPackageArgHook());
        methodHooks.put("setMode", new SandboxPackageArgHook());
    }
}
