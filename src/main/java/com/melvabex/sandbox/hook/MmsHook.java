package com.melvabex.sandbox.hook;

import android.content.Context;
import android.os.IInterface;

/**
 * Proxy for the "imms" service (IMms). The calls below name the calling package; a
 * sandboxed package there is replaced with the host package, the one the system knows for this
 * process.
 */
public class MmsHook extends BinderHookHandler {

    protected MmsHook(Context context, IInterface origin) {
        super(context, origin, "imms");
    }

    @Override
    protected boolean isEnabled() {
        return true;
    }

    @Override
    protected void installHooks() {
        methodHooks.put("sendMessage", new SandboxPackageArgHook());
        methodHooks.put("downloadMessage", new SandboxPackageArgHook());
        methodHooks.put("importTextMessage", new SandboxPackageArgHook());
        methodHooks.put("importMultimediaMessage", new SandboxPackageArgHook());
        methodHooks.put("deleteStoredMessage", new SandboxPackageArgHook());
        methodHooks.put("deleteStoredConversation", new SandboxPackageArgHook());
        methodHooks.put("updateStoredMessageStatus", new SandboxPackageArgHook());
        methodHooks.put("archiveStoredConversation", new SandboxPackageArgHook());
        methodHooks.put("addTextMessageDraft", new SandboxPackageArgHook());
        methodHooks.put("addMultimediaMessageDraft", new SandboxPackageArgHook());
        methodHooks.put("sendStoredMessage", new SandboxPackageArgHook());
        methodHooks.put("setAutoPersisting", new SandboxPackageArgHook());
    }
}
