/*
 * Hooks the device policy service so that admin, lock, password and camera queries get fixed
 * answers instead of reaching the system. installHooks maps method names to small MethodHook
 * subclasses. Each subclass stores a result in beforeInvoke and returns true: false for
 * isAdminActive and getCameraDisabled, 0 for getPasswordQuality, and null for the rest. The
 * handler is always enabled. Which hooks exist depends only on the device's API level, read once
 * when the hooks are installed.
 */
package com.melvabex.sandbox.hook;

import android.content.Context;
import android.os.Build;
import android.os.IInterface;

import java.lang.reflect.Method;

public class DevicePolicyHook extends BinderHookHandler {

    protected DevicePolicyHook(Context context, IInterface original) {
        super(context, original, Context.DEVICE_POLICY_SERVICE);
    }

    @Override
    protected boolean isEnabled() {
        return true;
    }

    @Override
    protected void installHooks() {
        methodHooks.put("isAdminActive", new BooleanResultHook());
        methodHooks.put("removeActiveAdmin", new RemoveAdminHook());
        methodHooks.put("lockNow", new NullResultHook());
        methodHooks.put("setPasswordQuality", new NullResultHook());
        // getTrustAgentConfiguration is hooked only on API 22 and above.
        if (Build.VERSION.SDK_INT >= 22) {
            methodHooks.put("getTrustAgentConfiguration", new NullResultHook());
        }
        methodHooks.put("getPasswordQuality", new PasswordQualityHook());
        methodHooks.put("getCameraDisabled", new BooleanResultHook());
    }

    private class PasswordQualityHook extends MethodHook {

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            // Quality 0 is returned for every caller, whatever admin component or user the
            // arguments name.
            storeResult(0);
            return true;
        }
    }

    private class NullResultHook extends MethodHook {

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            storeResult(null);
            return true;
        }
    }

    private class BooleanResultHook extends MethodHook {

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            storeResult(false);
            return true;
        }
    }

    private static class RemoveAdminHook extends MethodHook {
        @Override
        protected Object afterInvoke(Object who, Method method, Object[] args, Object invokeResult, Context context) {
            // This override only delegates to the base class, so the post-call result handling is
            // the base behaviour.
            return super.afterInvoke(who, method, args, invokeResult, context);
        }

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            storeResult(null);
            return true;
        }
    }
}
