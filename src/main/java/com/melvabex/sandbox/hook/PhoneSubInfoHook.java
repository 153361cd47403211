package com.melvabex.sandbox.hook;

import android.content.Context;
import android.os.IInterface;

/**
 * Proxy for the "iphonesubinfo" service (IPhoneSubInfo). The calls below name the calling package; a
 * sandboxed package there is replaced with the host package, the one the system knows for this
 * process.
 */
public class PhoneSubInfoHook extends BinderHookHandler {

    protected PhoneSubInfoHook(Context context, IInterface origin) {
        super(context, origin, "iphonesubinfo");
    }

    @Override
    protected boolean isEnabled() {
        return true;
    }

    @Override
    protected void installHooks() {
        methodHooks.put("getDeviceId", new SandboxPackageArgHook());
        methodHooks.put("getDeviceIdForPhone", new SandboxPackageArgHook());
        methodHooks.put("getDeviceIdWithFeature", new SandboxPackageArgHook());
        methodHooks.put("getImeiForSubscriber", new SandboxPackageArgHook());
        methodHooks.put("getDeviceSvn", new SandboxPackageArgHook());
        methodHooks.put("getDeviceSvnUsingSubId", new SandboxPackageArgHook());
        methodHooks.put("getSubscriberId", new SandboxPackageArgHook());
        methodHooks.put("getSubscriberIdForSubscriber", new SandboxPackageArgHook());
        methodHooks.put("getIccSerialNumber", new SandboxPackageArgHook());
        methodHooks.put("getIccSerialNumberForSubscriber", new SandboxPackageArgHook());
        methodHooks.put("getLine1Number", new SandboxPackageArgHook());
        methodHooks.put("getLine1NumberForSubscriber", new SandboxPackageArgHook());
        methodHooks.put("getLine1AlphaTagForSubscriber", new SandboxPackageArgHook());
        methodHooks.put("getMsisdnForSubscriber", new SandboxPackageArgHook());
        methodHooks.put("getGroupIdLevel1ForSubscriber", new SandboxPackageArgHook());
        methodHooks.put("getNaiForSubscriber", new SandboxPackageArgHook());
        methodHooks.put("getVoiceMailNumber", new SandboxPackageArgHook());
        methodHooks.put("getVoiceMailNumberForSubscriber", new SandboxPackageArgHook());
        methodHooks.put("getVoiceMailAlphaTag", new SandboxPackageArgHook());
        methodHooks.put("getVoiceMailAlphaTagForSubscriber", new SandboxPackageArgHook());
    }
}
