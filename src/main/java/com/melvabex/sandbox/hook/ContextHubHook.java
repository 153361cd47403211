/*
 * Replaces the binder interface of the "contexthub_service" system service with a hook handler
 * that is always enabled. Only registerCallback is intercepted: before the call runs, its hook
 * stores 0 as the call's result and returns true.
 */
package com.melvabex.sandbox.hook;

import android.content.Context;
import android.os.IInterface;

import java.lang.reflect.Method;

public class ContextHubHook extends BinderHookHandler {

    protected ContextHubHook(Context context, IInterface original) {
        super(context, original, "contexthub_service");
    }

    @Override
    protected boolean isEnabled() {
        return true;
    }

    @Override
    protected void installHooks() {
        methodHooks.put("registerCallback", new RegisterCallbackHook());
    }

    private class RegisterCallbackHook extends MethodHook {

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            storeResult(0);
            return true;
        }

    }
}
