package com.melvabex.sandbox.hook;

import android.content.Context;
import android.os.IInterface;

/**
 * Proxy for the "isms" services (ISms). The calls below name the calling package; a
 * sandboxed package there is replaced with the host package, the one the system knows for this
 * process.
 */
public class SmsHook extends BinderHookHandler {

    protected SmsHook(Context context, IInterface origin) {
        super(context, origin, "isms");
    }

    @Override
    protected boolean isEnabled() {
        return true;
    }

    @Override
    protected void installHooks() {
        methodHooks.put("sendText", new SandboxPackageArgHook());
        methodHooks.put("sendTextForSubscriber", new SandboxPackageArgHook());
        methodHooks.put("sendData", new SandboxPackageArgHook());
        methodHooks.put("sendDataForSubscriber", new SandboxPackageArgHook());
        methodHooks.put("sendMultipartText", new SandboxPackageArgHook());
        methodHooks.put("sendMultipartTextForSubscriber", new SandboxPackageArgHook());
        methodHooks.put("sendStoredText", new SandboxPackageArgHook());
        methodHooks.put("sendStoredMultipartText", new SandboxPackageArgHook());
        methodHooks.put("getAllMessagesFromIccEf", new SandboxPackageArgHook());
        methodHooks.put("getAllMessagesFromIccEfForSubscriber", new SandboxPackageArgHook());
        methodHooks.put("updateMessageOnIccEf", new SandboxPackageArgHook());
        methodHooks.put("updateMessageOnIccEfForSubscriber", new SandboxPackageArgHook());
        methodHooks.put("copyMessageToIccEf", new SandboxPackageArgHook());
        methodHooks.put("copyMessageToIccEfForSubscriber", new SandboxPackageArgHook());
    }
}
